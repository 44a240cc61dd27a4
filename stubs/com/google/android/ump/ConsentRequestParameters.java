/* Stand-in for the User Messaging Platform SDK: the parameters of a consent update carry nothing. */
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
