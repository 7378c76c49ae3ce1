// Stand-in for Google Fit's sign-in options: the data types the app asks to access, handed to
// Google sign-in as its options extension.
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public class FitnessOptions implements GoogleSignInOptionsExtension {

    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    private final List<Scope> scopes;

    private FitnessOptions(List<Scope> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getExtensionType() {
        return 3;
    }

    @Override
    public List<Scope> getImpliedScopes() {
        return scopes;
    }

    @Override
    public Bundle toBundle() {
        return new Bundle();
    }

    public static class Builder {
        private final List<Scope> scopes = new ArrayList<>();

        public Builder addDataType(DataType dataType, int access) {
            // Every data type other than heart rate gets the activity scope here, whereas Google
            // Fit picks the scope from the type's category, such as body or location.
            String kind = dataType == DataType.TYPE_HEART_RATE_BPM ? "fitness.heart_rate" : "fitness.activity";
            scopes.add(new Scope("https://www.googleapis.com/auth/" + kind + (access == ACCESS_WRITE ? ".write" : ".read")));
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(scopes);
        }
    }
}
