/*
 * Jackson-bound summary of the comments on a coupon. It holds a total Count, separate like, fair
 * and dislike counts, a Pic string and the list of individual ItemCouponComment entries.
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
        "Count",
        "CountLike",
        "CountFair",
        "CountDislike",
        "Pic",
        "Comments"
})
public class ItemCouponComments {
    // The counts are boxed, so a missing count reads back as null and must be checked before
    // unboxing.
    @JsonProperty("Count")
    public Integer count;
    @JsonProperty("CountLike")
    public Integer countLike;
    @JsonProperty("CountFair")
    public Integer countFair;
    @JsonProperty("CountDislike")
    public Integer countDislike;
    @JsonProperty("Pic")
    public String pic;
    // Null when the Comments key is missing; an empty JSON array gives an empty list instead.
    @JsonProperty("Comments")
    public List<ItemCouponComment> listComment = null;
}
