/*
 * Jackson-bound record of one post. It holds numeric Id, Status, Idu, view and reply counts, an
 * Image value, positive, negative and neutral tallies, Sort and Score, and text for area, type,
 * content, image directory, title, address, phone, dates, user name and Os. Replies are nested as
 * ItemReply entries under Replys.
 */
package chiu.hyatt.diningofferstw.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * Unknown keys are skipped on reading. Sort and Score are not in the order list, so on writing
 * they come after the listed keys, and null fields are left out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "Id",
        "Status",
        "Idu",
        "Views",
        "Replies",
        "Image",
        "Positive",
        "Negative",
        "Neutral",
        "Area",
        "Type",
        "Content",
        "ImageDir",
        "Title",
        "Address",
        "Tel",
        "Sdate",
        "Udate",
        "Images",
        "Replys",
        "BackTR",
        "UserName",
        "Os"
})
public class ItemPost {
    @JsonProperty("Id")
    public Integer id;
    @JsonProperty("Status")
    public Integer status;
    @JsonProperty("Idu")
    public Integer idu;
    @JsonProperty("Views")
    public Integer views;
    @JsonProperty("Replies")
    public Integer replies;
    // Image is read as an Integer, while ImageDir below is a string.
    @JsonProperty("Image")
    public Integer image;
    // Positive, Negative and Neutral are separate boxed tallies, each null if its key is absent.
    @JsonProperty("Positive")
    public Integer positive;
    @JsonProperty("Negative")
    public Integer negative;
    @JsonProperty("Neutral")
    public Integer neutral;
    @JsonProperty("Area")
    public String area;
    @JsonProperty("Type")
    public String type;
    @JsonProperty("Content")
    public String content;
    @JsonProperty("ImageDir")
    public String imageDir;
    @JsonProperty("Title")
    public String title;
    @JsonProperty("Address")
    public String address;
    @JsonProperty("Tel")
    public String tel;
    @JsonProperty("Sort")
    public Integer sort;
    @JsonProperty("Score")
    public Integer score;

    // Sdate and Udate are raw strings, with no date parsing.
    @JsonProperty("Sdate")
    public String sdate;
    @JsonProperty("Udate")
    public String udate;
    @JsonProperty("UserName")
    public String userName;
    // The JSON key is spelled Replys, not Replies; Replies above maps to the Integer count
    // instead. This list stays null when Replys is absent.
    @JsonProperty("Replys")
    public List<ItemReply> listReplies = null;
    @JsonProperty("Os")
    public String os;
}
