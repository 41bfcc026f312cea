/*
 * Jackson-bound category with an id and a name read from category_id and category_name, plus the
 * ItemIFindSubject entries under subjects.
 */
package chiu.hyatt.diningofferstw.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * Of the listed keys, only subjects matches a field here, so on writing category_id and
 * category_name come after it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "subject_id",
        "subject_name",
        "subjects"
})
public class ItemIFindCategory {
    @JsonProperty("category_id")
    public String id;
    @JsonProperty("category_name")
    public String name;
    @JsonProperty("subjects")
    public List<ItemIFindSubject> listItemIFindSubject = null;
}
