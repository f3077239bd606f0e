package com.vmware.vmtx.utils;

import com.vmware.cis.data.ResourceModelTypes.Filter;
import com.vmware.cis.data.ResourceModelTypes.PropertyPredicate;
import com.vmware.cis.data.ResourceModelTypes.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.ResourceModelTypes.QuerySpec;
import com.vmware.cis.data.ResourceModelTypes.ResourceItem;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vcde.common.services.pools.ResourceModelClient;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vcde.util.PooledAutoCloseFactory.PooledAutoClose;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Helper class to provide utility functions to query data service.
 */
@Component
public class DataServiceQueryHelper {

   private PooledAutoCloseFactory<ResourceModelClient> dataServiceClientFactory;

   @Autowired
   public DataServiceQueryHelper(@Qualifier("resourceModelClientPooledAutoCloseFactory")
   PooledAutoCloseFactory<ResourceModelClient> dataServiceClientFactory) {
      this.dataServiceClientFactory = dataServiceClientFactory;
   }

   private static final String DATASTORE_URL = "Datastore/info/url";
   private static final String DATASTORE_REFERENCE = "Datastore/summary/datastore";
   private static final String RESOURCE_MODEL_DATASTORE = "Datastore";

   private static final String REFERENCE_SERVER_ID = "serverGuid";
   private static final String REFERENCE_TYPE = "type";
   private static final String REFERENCE_VALUE = "value";

   /**
    * Query data service to retrieve datastore vAPI id by their urls. This
    * method will get datastores matching any urls (OR query).
    *
    * @param datastoreUrls A set of datastore url
    * @return a map of url to datastore id
    */
   public Map<String, String> queryDatastoreIdByUrls(Set<String> datastoreUrls) throws Exception {
      QuerySpec querySpec = buildDatastoreQuery(datastoreUrls);
      List<ResourceItem> items = queryDataService(querySpec);
      return getDatastoreUrlIdMap(items);
   }

   /**
    * Send query to data service using the querySpec.
    *
    * @param querySpec Query spec to use to send to data service.
    * @return List of {@link ResourceItem} in the query result
    */
   private List<ResourceItem> queryDataService(QuerySpec querySpec) throws Exception {
        // The pooled client goes back to the factory when this block exits, including when the
        // query throws.
        try (PooledAutoClose<ResourceModelClient> dataServiceClient = dataServiceClientFactory.getAutoCloseable()) {
            return dataServiceClient.getClient().query(querySpec).getItems();
        }
   }

   /**
    * Build a data service query spec to query datastore using datastore urls. This
    * method will query for datastores matching any of the urls (OR query).
    *
    * @param datastoreUrls A set of datastore url to query.
    * @return a QuerySpec to send to data service
    */
   private QuerySpec buildDatastoreQuery(Set<String> datastoreUrls) {
      // Create a filter to filter datastores matching any of the urls
      Filter filter = new Filter();
      List<PropertyPredicate> propertyPredicates = new ArrayList<>();
      for (String datastoreUrl : datastoreUrls) {
         PropertyPredicate propertyPredicate = new PropertyPredicate();
         propertyPredicate.setProperty(DATASTORE_URL);
         propertyPredicate.setOperator(ComparisonOperator.EQUAL);
         propertyPredicate.setComparableValue(new StringValue(datastoreUrl));
         propertyPredicates.add(propertyPredicate);
      }
      filter.setCriteria(propertyPredicates);
      filter.setOperator(Filter.LogicalOperator.OR);

      // Query datastore with url and server id.
      QuerySpec querySpec = new QuerySpec();
      querySpec.setFilter(filter);
      // This order fixes the order of values in each result item: 0 is the reference, 1 the url, 2
      // the server guid. getDatastoreUrlIdMap reads them by position, so reordering here breaks
      // it.
      querySpec
         .setProperties(Arrays.asList(DATASTORE_REFERENCE, DATASTORE_URL, REFERENCE_SERVER_ID));
      querySpec.setResourceModels(Collections.singletonList(RESOURCE_MODEL_DATASTORE));
      return querySpec;
   }

   /**
    * Process a list of {@link ResourceItem} to return
    * a map of datastore url to datastore id.
    *
    * @param items A list of {@link ResourceItem} in the query result
    * @return a map of datastore url to datastore id.
    */
   private Map<String, String> getDatastoreUrlIdMap(List<ResourceItem> items) {
      // Create a datastore url to datastore id map
      Map<String, String> datastoreUrlToIdMap = new HashMap<>();

      // A null or empty result gives an empty map, not null.
      if (CollectionUtils.isEmpty(items)) {
         return datastoreUrlToIdMap;
      }

      // Process items to get property values.
      for (ResourceItem item : items) {
         // First property value is the datastore reference
         StructValue datastoreReferenceStruct = (StructValue) ((DataValue) item.getPropertyValues()
            .get(0)).copy();
         String type = datastoreReferenceStruct.getString(REFERENCE_TYPE);
         // This check runs only when the JVM has assertions enabled. Otherwise a reference of
         // another type is mapped like a datastore.
         assert RESOURCE_MODEL_DATASTORE.equals(type);
         // The reference value alone is not returned; below it is combined with the item's server
         // guid to form the vAPI id.
         String datastoreId = datastoreReferenceStruct.getString(REFERENCE_VALUE);

         // Second property value is the datastore url
         String datastoreUrl = ((DataValue) item.getPropertyValues().get(1)).toString();

         // Third property value is the server guid
         String serverGuid = ((DataValue) item.getPropertyValues().get(2)).toString();

         // Create a map of url to vApi id.
         datastoreUrlToIdMap
            .put(datastoreUrl, IdUtils.getVapiIdWithServerGuid(datastoreId, serverGuid));
      }
      // If two items share a url, the later item's id has replaced the earlier one.
      return datastoreUrlToIdMap;
   }
}
