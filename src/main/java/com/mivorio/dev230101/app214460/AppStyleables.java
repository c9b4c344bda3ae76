package com.mivorio.dev230101.app214460;

public class AppStyleables {

    public static class StyleableGroup {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
