package ru.brilaren.sync;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int s4f_file_paths = 2132082694;
    }
}
