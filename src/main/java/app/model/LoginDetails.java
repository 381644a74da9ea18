/*
 * Plain holder for one saved login. The constructor sets all four fields at once, and the
 * accessors read or replace them one at a time.
 */
package app.model;

/**
 * A saved login (server name, username, password, URL), kept as Gson JSON in the preferences.
 */
public class LoginDetails {
    /**
     * getName and getServerName both read this field, so a change through setName shows under
     * either name.
     */
    public String name;
    public String username;
    public String password;
    /**
     * Gson writes the public fields under their Java names, so renaming one stops older saved JSON
     * from filling it.
     */
    public String url;

    public LoginDetails(String name, String username, String password, String url) {
        this.name = name;
        this.username = username;
        this.password = password;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
