/*
 * Wraps a ContentProviderOperation.Builder so ContactOperationBatch can chain value and back
 * reference calls, each forwarded to the wrapped builder and returning this wrapper; build returns
 * the wrapped builder's operation.
 */
package com.pelvitec.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

class OperationBuilder {
    final ContactSyncer owner;
    
    ContentValues values;
    ContentProviderOperation.Builder builder;
    
    public OperationBuilder(ContactSyncer iOwner,ContentProviderOperation.Builder iBuilder) {
        owner = iOwner;
        builder = iBuilder;
    }

    OperationBuilder withBackReference(String name, int values) {
    	builder.withValueBackReference(name, values);
    	return this;
    }
    
    ContentProviderOperation build() {
    	return builder.build();
    }
    
    OperationBuilder withValue(String name, Object values) {
    	builder.withValue(name, values);
    	return this;
    }
}
