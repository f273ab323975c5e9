/*
 * Enum of the two ways content is unlocked, each tied to a text label used for lookup.
 */
package com.bravaren.template;

public interface Unlocking {
    public static enum UnlockMethod {
        COINS_FOR_APPS_LIST("appList"),
        INAPP_PURCHASE("inapp");

        String label;

        private UnlockMethod(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Case-insensitive label match; a null or unknown label returns defaultMethod.
         */
        public static UnlockMethod fromLabel(String label, UnlockMethod defaultMethod) {
            for (UnlockMethod method : values()) {
                if (method.getLabel().equalsIgnoreCase(label)) {
                    return method;
                }
            }
            return defaultMethod;
        }
    }
}
