package calvera.app.constants;

public class Constants {

    /**
     * Task types in the order a pending task is looked for: install_and_use, write_review,
     * refer_app, refer_write_review.
     */
    public static class SortOrder {
        /**
         * Each value equals its type code, so index i holds type i.
         */
        public static final int[] values = {0, 1, 2, 3};
    }
}
