/*
 * Jackson-bound subject response. It holds a subject_id and subject_name, a list of
 * ItemIFindCategory entries under categories and a list of ItemIFindItem entries under items.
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
        "subject_id",
        "subject_name",
        "categories",
        "items"
})
public class ItemIFind {
    @JsonProperty("subject_id")
    public String subjectId;
    @JsonProperty("subject_name")
    public String subjectName;
    // Both lists stay null when their keys are absent, so check each one before iterating.
    @JsonProperty("categories")
    public List<ItemIFindCategory> listIFindCategory = null;
    @JsonProperty("items")
    public List<ItemIFindItem> listIFindItem = null;
}
