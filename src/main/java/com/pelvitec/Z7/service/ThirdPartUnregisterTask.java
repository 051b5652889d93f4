/*
 * Deletes the third-party app registrations of one package when run. The owner picks, from the
 * given services map, which service categories of that package to remove. One delete operation per
 * category is then sent to the provider in a single batch through the owner.
 */
package com.pelvitec.Z7.service;

import android.content.ContentProviderOperation;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.ThirdPartyAppsContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

class ThirdPartUnregisterTask implements Runnable {
    final Map services;
    final String packageName;

    final ThirdPartAppManager owner;

    ThirdPartUnregisterTask(final ThirdPartAppManager owner, final Map services,
            final String packageName) {
        this.owner = owner;
        this.services = services;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "ANThirdPartAppManager", "Registered Service' count:"
                    + services.size());
        }

        // Check application existance
        List removeList = owner.collectRemovedScopes(packageName, services);
        // An empty remove list still passes an empty batch to applyProviderBatch.
        ArrayList ops = new ArrayList();

        // 为每个待删除的服务构建删除操作
        Iterator iter = removeList.iterator();
        while (iter.hasNext()) {
            // Each entry's count becomes the service_category value. For example, package a.b with
            // count 3 gives package_name='a.b' AND service_category=3.
            LabeledCount lc = (LabeledCount) iter.next();
            StringBuffer where = new StringBuffer();
            where.append("package_name")
                    .append("='")
                    .append(packageName)
                    .append("' AND ")
                    .append("service_category")
                    .append("=").append(lc.count);
            // The selection is a complete string with no arguments, so the package name is
            // embedded between single quotes.
            ops.add(ContentProviderOperation
                    .newDelete(ThirdPartyAppsContract.CONTENT_URI)
                    .withSelection(where.toString(), null).build());
        }

        // 提交删除操作
        owner.applyProviderBatch(ops);

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "ANThirdPartAppManager", "UnRegister OVER");
        }
    }
}
