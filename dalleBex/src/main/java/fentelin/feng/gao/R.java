package fentelin.feng.gao;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 0x7f0700ae;
    }

    public static final class layout {
        public static final int activity_main = 0x7f0b001c;
    }

    public static final class menu {
        public static final int main = 0x7f0d0001;
    }

    public static final class id {
        public static final int action_settings = 0x7f080044;
    }

    public static final class string {
        public static final int hello_world = 0x7f0f005b;
        public static final int action_settings = 0x7f0f001d;
        public static final int app_name = 0x7f0f001f;
    }

    public static final class dimen {
	public static final int activity_horizontal_margin = 0x7f060051;
    	public static final int activity_vertical_margin = 0x7f060052;
    }

    public static final class style {
	public static final int AppBaseTheme = 0x7f10000b;
	public static final int AppTheme = 0x7f10000c;
    }

}
