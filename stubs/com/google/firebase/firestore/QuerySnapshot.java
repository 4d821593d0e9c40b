// Stand-in for Firestore's QuerySnapshot: the documents a query matched; b() is the code's
// one-letter name for their count.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public int b() {
        return documents.size();
    }
}
