package app.search;

/**
 * What a search task hands to onPostExecute: how the parse went, or null when the request
 * itself failed.
 */
public class SearchOutput {

    public SearchResult result;

    public SearchOutput(SearchResult result) {
        this.result = result;
    }

    public SearchResult getResult() {
        return result;
    }
}
