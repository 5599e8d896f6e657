package app.crawler;

/**
 * Where an extraction stands in the pages of its records: the page to extract next (-1 when none is left) and the
 * number of pages.
 */
public class ParseResult {

    private final int currentPage;

    /**
     * Boxed, so unlike currentPage the page count may be null.
     */
    private final Integer totalPage;

    public ParseResult(int currentPage, Integer totalPage) {
        this.currentPage = currentPage;
        this.totalPage = totalPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public Integer getTotalPage() {
        return totalPage;
    }
}
