package com.dorvovan.oaf.apiv3.device.printer;

public enum DotMatrixFontEnum {
    CH_SONG_20X20, ASC_SONG_8X16, ASC_SONG_BOLD_8X16, ASC_SONG_12X24, ASC_SONG_BOLD_12X24, ASC_SONG_16X24, ASC_SONG_BOLD_16X24, ASC_SONG_16X32, ASC_SONG_BOLD_16X32, ASC_SONG_16X48, ASC_SONG_BOLD_16X48, ASC_SONG_24X48, ASC_SONG_BOLD_24X48, ASC_SONG_BOLD_28X48, ASC_SONG_BOLD_16X16, ASC_MYuen_12X24, ASC_MYuen_BOLD_12X24, ASC_MYuen_16X24, ASC_MYuen_BOLD_16X24, ASC_MYuen_16X32, ASC_MYuen_BOLD_16X32, ASC_MYuen_16X48, ASC_MYuen_BOLD_16X48, ASC_MYuen_BOLD_20X32;
    /** The height in dots, as the name gives it (ASC_SONG_8X16: 16). */
    public int getHeight() {
        return Integer.parseInt(name().substring(name().lastIndexOf('X') + 1));
    }
    /** The width in dots, as the name gives it (ASC_SONG_8X16: 8). */
    public int getWidth() {
        return Integer.parseInt(name().substring(name().lastIndexOf('_') + 1, name().lastIndexOf('X')));
    }
}
