/*
 * Short Jackson-bound summary of a recommended campaign, carrying its ID, Title, Deals, CName and
 * Sdate. ItemCampaign and ItemCard each hold a list of these under their Recommends keys.
 */
package chiu.hyatt.diningofferstw.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "ID",
        "Title",
        "Deals",
        "CName",
        "Sdate"
})
public class ItemCampaignRecommend {
    // Boxed, so it is null when the ID key is absent.
    @JsonProperty("ID")
    public Integer id;
    @JsonProperty("Title")
    public String title;
    @JsonProperty("Deals")
    public String deals;
    @JsonProperty("CName")
    public String cName;
    // Sdate is a plain string, with no date parsing.
    @JsonProperty("Sdate")
    public String sdate;
}
