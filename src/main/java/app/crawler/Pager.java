package app.crawler;

/**
 * Pages over a list of a given size: the index range of the current page (the end excluded).
 */
public class Pager {

    private final int total;

    private final int pageSize;

    private int page;

    public Pager(int total, int page, int pageSize) {
        this.total = total;
        this.page = page;
        this.pageSize = pageSize;
    }

    public int getPageCount() {
        // Ceiling division: 25 items at 10 per page give 3 pages. A pageSize of 0 throws
        // ArithmeticException.
        return (total + pageSize - 1) / pageSize;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Pages count from 1. At size 10 with 25 items, page 3 gives 20 to 25, and page 4 gives 25 to
     * 25, an empty range.
     */
    public int getFromIndex() {
        return Math.min((page - 1) * pageSize, total);
    }

    public int getToIndex() {
        return Math.min(page * pageSize, total);
    }
}
