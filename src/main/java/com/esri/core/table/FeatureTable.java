package com.esri.core.table;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.tasks.query.QueryParameters;

import java.util.List;
import java.util.concurrent.Future;

/**
 * FeatureTable is an abstract base class for different table types.
 * 
 */
public abstract class FeatureTable {
    
    /**
     * Queries the features matching the query.
     * 
     * @param query
     *        A query specifies the attribute and/or spatial constraints that
     *        selected Features need to satisfy.
     * @param callback
     *        A callback is invoked after the query has been executed, either
     *        with query results or an error.
     * 
     * @return A Future that can be used to cancel the query.
     */
    public abstract Future<FeatureResult> queryFeatures(QueryParameters query, CallbackListener<FeatureResult> callback);
    
    /**
     * Queries the Ids of features matching the query.
     * 
     * @param query
     *        A query specifies the attribute and/or spatial constraints that
     *        selected Features need to satisfy.
     * @param callback
     *        A callback is invoked after the query has been executed, either
     *        with query results or an error.
     * 
     * @return A Future that can be used to cancel the query.
     */
    public abstract Future<long[]> queryIds(QueryParameters query, CallbackListener<long[]> callback);
    
    
    /**
     * Determines if the table has geometry.
     * 
     * @return true if the table has geometry.
     */
    public abstract boolean hasGeometry();
    
    /**
     * Retrieves one Feature by its id.
     * 
     * @param id
     *        The id of a Feature to retrieve.
     * @return A feature object.
     * @throws TableException
     */
    public abstract Feature getFeature(long id) throws TableException;
    
    /**
     * Retrieves multiple Features by their ids.
     * 
     * @param ids
     *        An array containing Feature ids to retrieve.
     * @return A FeatureResult object.
     */
    public abstract FeatureResult getFeatures(long[] ids);

    /**
     * @return The total number of Features stored in the table.
     */
    public abstract long getNumberOfFeatures();

    /**
     * @return All fields of the table.
     */
    public abstract List<Field> getFields();

    /**
     * @param name
     *            The name of the field to retrieve.
     * @return The field matching the specified name.
     */
    public abstract Field getField(String name);
    
    /**
     * @return The name of the table.
     */
    public abstract String getTableName();
    
    /**
     * Copyright/attribution text.
     * 
     * @return the copyright string.
     */
    public abstract String getCopyright();
    
    /**
     * Spatial reference for the feature table.
     * 
     * @return the spatial reference.
     */
    public abstract SpatialReference getSpatialReference();
    
    /**
     * Extent of the features in the data set.
     * 
     * @return the extent.
     */
    public abstract Envelope getExtent();
    
    /**
     * Adds a Feature to the table.
     * 
     * @param feature
     *            The Feature to add to the table.
     * 
     * @return The Feature Id of the newly added Feature.
     * @throws TableException
     */
    public abstract long addFeature(Feature feature) throws TableException;

    /**
     * Adds a list of Features to the table.
     * 
     * @param features
     *            The list of Features to add to the table.
     * 
     * @return An array containing the ids of the newly added features.
     * @throws TableException
     */
    public abstract long[] addFeatures(List<Feature> features) throws TableException;
    
    /**
     * Updates a Feature that is stored in the table with the one being passed in.
     * 
     * @param id
     *        The feature id.
     * @param feature
     *        The new feature content.
     * @throws TableException
     */
    public abstract void updateFeature(long id, Feature feature) throws TableException;

    /**
     * Updates multiple Features that are stored in the table with the ones being passed in. 
     * 
     * @param ids
     *         A list of feature Ids.
     * @param features
     *         A list of Features for the given ids.
     * @throws TableException
     */
    public abstract void updateFeatures(long[] ids, List<Feature> features) throws TableException;

    /**
     * Deletes a Feature with the Id being passed in from the table.
     * @param id
     *        The feature id.
     * @throws TableException
     */
    public abstract void deleteFeature(long id) throws TableException;
    
    /**
     * Deletes a list of Features with the given Ids from the table.
     * @param ids
     *        The feature ids.
     * @throws TableException
     */
    public abstract void deleteFeatures(long[] ids) throws TableException;

    /**
     * Can add/remove Features.
     * 
     * @return true if features can be added and removed.
     */
    public abstract boolean isEditable();

    /**
     * toString calls the abstract getTableName(), so the text comes from the subclass. A null name
     * prints as "null", because string concatenation renders null that way.
     */
    @Override
    public String toString() {
        // Only the table name goes into this text. Fields, extent and feature count are left out,
        // so this call never triggers those implementations.
        return "FeatureTable [getTableName()=" + getTableName() + "]";
    }
}
