/*
 * Jackson-bound record of a refusal. It holds Id, Idu, Idp and Status numbers, Reason and Title
 * text, dates, BackTR, Os and UserName, and a nested list of ItemRefuseReason entries under
 * RefuseReasons.
 */
package chiu.hyatt.diningofferstw.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "Id",
        "Idu",
        "Idp",
        "Status",
        "Reason",
        "Sdate",
        "Udate",
        "RefuseReasons",
        "BackTR",
        "Os",
        "UserName"
})
public class ItemRefuse {
    @JsonProperty("Id")
    public Integer id;
    @JsonProperty("Idu")
    public Integer idu;
    @JsonProperty("Idp")
    public Integer idp;
    @JsonProperty("Status")
    public Integer status;
    @JsonProperty("Reason")
    public String reason;
    // Title is not in the order list, so on writing it follows the listed keys.
    @JsonProperty("Title")
    public String title;
    @JsonProperty("Sdate")
    public String sdate;
    @JsonProperty("Udate")
    public String udate;
    // Stays null when RefuseReasons is absent, so check before iterating.
    @JsonProperty("RefuseReasons")
    public List<ItemRefuseReason> listRefuseReasons = null;
    @JsonProperty("BackTR")
    public String backTR;
    @JsonProperty("Os")
    public String os;
    @JsonProperty("UserName")
    public String userName;
}
