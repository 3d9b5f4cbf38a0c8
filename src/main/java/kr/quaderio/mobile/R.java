package kr.quaderio.mobile;

public final class R {
    public static final class drawable { public static final int app_icon = 0x7f010000; }
    public static final class xml { public static final int autofill_service = 0x7f030000; }
    public static final class style { public static final int AppTheme = 0x7f020000; }
}
