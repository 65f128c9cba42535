package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int fastScrollEnabled = 2130969102;
        public static final int fastScrollHorizontalThumbDrawable = 2130969103;
        public static final int fastScrollHorizontalTrackDrawable = 2130969104;
        public static final int fastScrollVerticalThumbDrawable = 2130969105;
        public static final int fastScrollVerticalTrackDrawable = 2130969106;
        public static final int layoutManager = 2130969281;
        public static final int recyclerViewStyle = 2130969589;
        public static final int reverseLayout = 2130969597;
        public static final int spanCount = 2130969669;
        public static final int stackFromEnd = 2130969682;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int fastscroll_default_thickness = 2131165479;
        public static final int fastscroll_margin = 2131165480;
        public static final int fastscroll_minimum_range = 2131165481;

        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165490;

        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165491;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165492;

        private dimen() {
        }
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131362250;

        private id() {
        }
    }

    public static final class styleable {
        public static final int[] RecyclerView;
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;

        static {
            int[] attrs = new int[12];
            attrs[0] = 16842948;
            attrs[1] = 16842987;
            attrs[2] = 16842993;
            attrs[3] = 2130969102;
            attrs[4] = 2130969103;
            attrs[5] = 2130969104;
            attrs[6] = 2130969105;
            attrs[7] = 2130969106;
            attrs[8] = 2130969281;
            attrs[9] = 2130969597;
            attrs[10] = 2130969669;
            attrs[11] = 2130969682;
            RecyclerView = attrs;
        }

        private styleable() {
        }
    }
}
