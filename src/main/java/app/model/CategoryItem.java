package app.model;

/**
 * A name and code pair offered in a choice list, such as a language.
 */
public class CategoryItem {
    public String name;
    public String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getId() {
        return code;
    }
}
