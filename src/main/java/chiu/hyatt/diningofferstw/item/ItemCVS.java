/*
 * Holds one entry of a JSON feed as five strings (title, content, date, link and image), each
 * bound by Jackson to the lowercase key of the same name.
 */
package chiu.hyatt.diningofferstw.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Unknown keys are skipped when reading, null fields are left out when writing, and written keys
 * follow the listed order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

@JsonPropertyOrder({
        "title",
        "content",
        "date",
        "link",
        "image",
})
public class ItemCVS {
    @JsonProperty("title")
    public String title;
    @JsonProperty("content")
    public String content;
    @JsonProperty("date")
    public String date;
    @JsonProperty("link")
    public String link;
    @JsonProperty("image")
    public String image;
}
