/*
 * Jackson-bound company entry with an ID, a Status code and a Name, as held in the Companies list
 * of ItemCard.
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
        "Status",
        "Name"
})
public class ItemCampaignCompany {
    @JsonProperty("ID")
    public Integer id;
    // Status is kept as a raw Integer that may be null; its values are not interpreted here.
    @JsonProperty("Status")
    public Integer status;
    @JsonProperty("Name")
    public String name;
}
