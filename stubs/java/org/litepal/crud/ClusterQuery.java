// Working replacement for LitePal's org.litepal.crud.ClusterQuery: the where/order chain that
// DataSupport.where(...) and DataSupport.order(...) start.
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {
    String[] conditions;
    String orderBy;

    /**
     * Only a where or an order reaches this, never both, unlike LitePal's chain, which combines
     * them.
     */
    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions, orderBy);
    }
}
