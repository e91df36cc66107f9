package nl.galmefen.KNMG.models;

/**
 * Model class for a page with general info about the app.
 */
public class AppPage {

    private String title;

    private String text;

    public AppPage() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
