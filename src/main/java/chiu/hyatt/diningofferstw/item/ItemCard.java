/*
 * Jackson-bound container for a card response, holding a list of Type1 strings, the
 * ItemCampaignCompany entries under Companies and the ItemCampaignRecommend entries under
 * Recommends.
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
        "Type1",
        "Companies",
        "Recommends"
})
public class ItemCard {
    // Each list stays null, not empty, when its key is missing from the JSON; an empty array gives
    // an empty list.
    @JsonProperty("Type1")
    public List<String> listType1 = null;
    @JsonProperty("Companies")
    public List<ItemCampaignCompany> listCompanies = null;
    @JsonProperty("Recommends")
    public List<ItemCampaignRecommend> listRecommends = null;
}
