/*
 * Jackson-bound record of one comment on a coupon. It holds numeric Id, Idu, Status and Type
 * values and string fields for Ids, content, dates, BackTR, author name and sex, Os and Pic.
 * ItemCouponComments collects these under its Comments key.
 */
package chiu.hyatt.diningofferstw.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Pic is not in the order list, so on writing it follows the listed keys, and it appears only when
 * non-null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "Id",
        "Idu",
        "Status",
        "Type",
        "Ids",
        "Content",
        "Sdate",
        "Udate",
        "BackTR",
        "UserName",
        "UserSex",
        "Os"
})
public class ItemCouponComment {
    // Id, Idu, Status and Type are boxed, so any of them may be null when the key is missing.
    @JsonProperty("Id")
    public Integer id;
    @JsonProperty("Idu")
    public Integer idu;
    @JsonProperty("Status")
    public Integer status;
    @JsonProperty("Type")
    public Integer type;
    // Ids is declared as a String while Id and Idu are Integer, so keep the three apart when
    // mapping values.
    @JsonProperty("Ids")
    public String ids;
    @JsonProperty("Content")
    public String content;
    @JsonProperty("Sdate")
    public String sdate;
    @JsonProperty("Udate")
    public String udate;
    @JsonProperty("BackTR")
    public String backTR;
    @JsonProperty("UserName")
    public String userName;
    @JsonProperty("UserSex")
    public String userSex;
    @JsonProperty("Os")
    public String os;
    @JsonProperty("Pic")
    public String pic;
}
