/*
 * Jackson-bound user record. Id and Status are Integer, and the other fields are strings: score,
 * views, posts, names, sex, address, phone, mail, password data, Imei, Token, dates, Os and
 * Action.
 */
package chiu.hyatt.diningofferstw.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Unknown keys are ignored on reading. On writing, keys follow the listed order, so Sex is written
 * after Odate even though its field sits before Address.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "Id",
        "Status",
        "Score",
        "Views",
        "Posts",
        "Name",
        "NameReal",
        "Address",
        "Phone",
        "Mail",
        "Password",
        "PasswordOld",
        "Salt",
        "Imei",
        "Token",
        "Sdate",
        "Udate",
        "Odate",
        "Sex",
        "Os",
        "BackTR",
        "Action",
        "Comment"
})
public class ItemUser {
    @JsonProperty("Id")
    public Integer id;
    @JsonProperty("Status")
    public Integer status;
    // Score, Views and Posts are strings, unlike Id and Status, so convert them before doing
    // arithmetic.
    @JsonProperty("Score")
    public String score;
    @JsonProperty("Views")
    public String views;
    @JsonProperty("Posts")
    public String posts;
    @JsonProperty("Name")
    public String name;
    @JsonProperty("NameReal")
    public String nameReal;
    @JsonProperty("Sex")
    public String sex;
    @JsonProperty("Address")
    public String address;
    @JsonProperty("Phone")
    public String phone;
    @JsonProperty("Mail")
    public String mail;
    // Null fields are omitted on writing, so leaving Password, PasswordOld or Salt null keeps
    // those keys out of the output JSON.
    @JsonProperty("Password")
    public String password;
    @JsonProperty("PasswordOld")
    public String passwordOld;
    @JsonProperty("Salt")
    public String salt;
    @JsonProperty("Imei")
    public String imei;
    @JsonProperty("Token")
    public String token;
    // Sdate, Udate and Odate are raw strings, with no date parsing.
    @JsonProperty("Sdate")
    public String sdate;
    @JsonProperty("Udate")
    public String udate;
    @JsonProperty("Odate")
    public String odate;
    @JsonProperty("Os")
    public String os;
    // Action is a free string, and its values are not checked here.
    @JsonProperty("Action")
    public String action;
}
