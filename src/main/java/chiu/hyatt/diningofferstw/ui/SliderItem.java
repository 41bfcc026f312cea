package chiu.hyatt.diningofferstw.ui;

/**
 * One slide of the home slider (SliderAdapter): the url of its image.
 */
public class SliderItem {

    private String imageUrl;

    public SliderItem() {
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
