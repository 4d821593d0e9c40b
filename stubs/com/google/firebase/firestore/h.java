// Stand-in for a Firestore member annotation the code names by one letter (on a getter): the
// object mapper (g.j) leaves the member out, as with @Exclude.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface h {
}
