package ru.noties.markwon.il;

public final class R {

    private R() {
    }

    public static final class attr {
        // aapt resource value: 0x7f040108
        public static final int freezesAnimation = 0x7f040108;

        // aapt resource value: 0x7f04010a
        public static final int gifSource = 0x7f04010a;

        // aapt resource value: 0x7f04012a
        public static final int isOpaque = 0x7f04012a;

        // aapt resource value: 0x7f040197
        public static final int loopCount = 0x7f040197;

        private attr() {
        }
    }

    public static final class id {
        // aapt resource value: 0x7f0a017e
        public static final int markwon_drawables_scheduler = 0x7f0a017e;

        // aapt resource value: 0x7f0a017f
        public static final int markwon_tables_scheduler = 0x7f0a017f;

        private id() {
        }
    }

    public static final class styleable {
        // aapt resource value: 0
        public static final int GifTextureView_gifSource = 0x00;

        // aapt resource value: 1
        public static final int GifTextureView_isOpaque = 0x01;

        // aapt resource value: 0
        public static final int GifView_freezesAnimation = 0x00;
        // aapt resource value: 1
        public static final int GifView_loopCount = 0x01;
        public static final int[] GifTextureView = {
                0x7f04010a, 0x7f04012a
        };
        public static final int[] GifView = {
                0x7f040108, 0x7f040197
        };

        private styleable() {
        }
    }
}
