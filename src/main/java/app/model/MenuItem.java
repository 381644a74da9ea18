/*
 * Menu tile model filled through its nested builder. The chained setters collect id, icon, title,
 * key and type, and build copies them into a new MenuItem. Any value never set on the builder
 * stays at Java's default of 0 or null. Because the tile copies the values, later changes to the
 * builder do not reach a tile that is already built.
 */
package app.model;

/**
 * A tile of the dashboard, settings or refresh menu. Built with MenuItemBuilder.
 */
public class MenuItem implements ListItem {
    public int id;
    public int icon;
    public String title;
    public String key;
    public int type;

    public MenuItem(MenuItemBuilder builder) {
        this.id = builder.id;
        this.icon = builder.icon;
        this.title = builder.title;
        this.key = builder.key;
        this.type = builder.type;
    }

    public int getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public static class MenuItemBuilder {
        public int id;
        public int icon;
        public String title;
        public String key;
        public int type;

        public MenuItemBuilder setId(int id) {
            this.id = id;
            return this;
        }

        public MenuItemBuilder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public MenuItemBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MenuItemBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        public MenuItemBuilder setType(int type) {
            this.type = type;
            return this;
        }

        /**
         * Each call returns a fresh MenuItem, so one builder can produce several tiles that differ
         * only in what was set between calls.
         */
        public MenuItem build() {
            return new MenuItem(this);
        }
    }
}
