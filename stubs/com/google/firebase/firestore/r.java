// Stand-in for a Firestore class annotation the code names by one letter: like
// @IgnoreExtraProperties, stored fields the class lacks are skipped.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface r {
}
