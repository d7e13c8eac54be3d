package androidx.work;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int enable_system_alarm_service_default      = 2130903040;
        public static int enable_system_foreground_service_default = 2130903041;
        public static int enable_system_job_service_default        = 2130903042;
        public static int workmanager_test_configuration           = 2130903043;
    }
}
