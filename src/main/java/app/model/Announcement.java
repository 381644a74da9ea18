/*
 * Plain holder for one announcement's title, description, image reference, date and link, each a
 * string set through setters and read through getters; date has only a setter.
 */
package app.model;

/**
 * One entry of announcements.txt.
 */
public class Announcement {
    public String title;
    public String description;
    public String image;
    public String date;
    public String link;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
