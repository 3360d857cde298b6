package cat.urysoft.legacy.fluxy;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int icon = 0x7f010000;
    }
}
