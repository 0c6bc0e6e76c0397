/*
 * Stand-in for Play services' GoogleSignInOptions: the scopes a Google sign-in asks for.
 */
package com.google.android.gms.auth.api.signin;

import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new String[]{"openid", "profile"});

    private final String[] scopes;

    private GoogleSignInOptions(String[] scopes) {
        this.scopes = scopes;
    }

    /**
     * Gives the scopes as plain strings in this stub, whereas Play services' getScopeArray returns
     * Scope objects.
     */
    public String[] getScopeArray() {
        return scopes.clone();
    }

    public static final class Builder {

        private final Set<String> scopes = new LinkedHashSet<>();

        public Builder(GoogleSignInOptions options) {
            for (String scope : options.scopes) {
                scopes.add(scope);
            }
        }

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes.toArray(new String[0]));
        }
    }
}
