// Stand-in for Firestore's @IgnoreExtraProperties: stored fields the class lacks are skipped
// (the object mapper CustomClassMapper skips them for every class).
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
