package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.network.NAServiceParameters;
import com.esri.core.tasks.na.AttributeParameterValue;
import com.esri.core.tasks.na.NAFeatures;
import com.esri.core.tasks.na.NAOutputLine;
import com.esri.core.tasks.na.UTurnRestriction;

/**
 * This class contains common parameters for the network analysis tasks.
 */
@Deprecated
public abstract class NAParameters {
    /**
     * Every accessor delegates to this object, so a subclass must assign it before any getter or
     * setter is called, or the call throws NullPointerException. equals and hashCode still work
     * when it is null. Two parameter objects are equal exactly when they are of the same concrete
     * class and their _params are equal.
     */
    protected NAServiceParameters _params;

    /**
     * @return the pointBarriers
     */
    public NAFeatures getPointBarriers() {
        return _params.getPointBarriers();
    }

    /**
     * @param pointBarriers
     *        the pointBarriers to set
     */
    public void setPointBarriers(NAFeatures pointBarriers) {
        this._params.setPointBarriers(pointBarriers);
    }

    /**
     * @return the polylineBarriers
     */
    public NAFeatures getPolylineBarriers() {
        return _params.getPolylineBarriers();
    }

    /**
     * @param polylineBarriers
     *        the polylineBarriers to set
     */
    public void setPolylineBarriers(NAFeatures polylineBarriers) {
        this._params.setPolylineBarriers(polylineBarriers);
    }

    /**
     * @return the polygonBarriers
     */
    public NAFeatures getPolygonBarriers() {
        return _params.getPolygonBarriers();
    }

    /**
     * @param polygonBarriers
     *        the polygonBarriers to set
     */
    public void setPolygonBarriers(NAFeatures polygonBarriers) {
        this._params.setPolygonBarriers(polygonBarriers);
    }

    /**
     * @return the parameter values of network attributes
     */
    public AttributeParameterValue[] getAttributeParameterValues() {
        return _params.getAttributeParameterValues();
    }

    /**
     * @param attributeParameterValues
     *        the parameter values of network attributes
     */
    public void setAttributeParameterValues(AttributeParameterValue[] attributeParameterValues) {
        // The array is passed straight to _params with no copy made here, so later changes to the
        // caller's array may show through.
        this._params.setAttributeParameterValues(attributeParameterValues);
    }

    /**
     * @return true if point barriers should be returned with the result
     */
    public boolean isReturnPointBarriers() {
        return _params.isReturnPointBarriers();
    }

    /**
     * @param returnBarriers
     *        true if point barriers should be returned with the result
     */
    public void setReturnPointBarriers(boolean returnBarriers) {
        // Affects only point barriers; polyline and polygon barriers have their own flags.
        this._params.setReturnPointBarriers(returnBarriers);
    }

    /**
     * @return true if polyline barriers should be returned with the result
     */
    public boolean isReturnPolylineBarriers() {
        return _params.isReturnPolylineBarriers();
    }

    /**
     * @param returnPolylineBarriers
     *        true if polyline barriers should be returned with the result
     */
    public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
        this._params.setReturnPolylineBarriers(returnPolylineBarriers);
    }

    /**
     * @return true if polygon barriers should be returned with the result
     */
    public boolean isReturnPolygonBarriers() {
        return _params.isReturnPolygonBarriers();
    }

    /**
     * @param returnPolygonBarriers
     *        true if polygon barriers should be returned with the result
     */
    public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
        this._params.setReturnPolygonBarriers(returnPolygonBarriers);
    }

    /**
     * @return the outSpatialReference
     */
    public SpatialReference getOutSpatialReference() {
        return _params.getOutSpatialReference();
    }

    /**
     * @param outSpatialReference
     *        the outSpatialReference to set
     */
    public void setOutSpatialReference(SpatialReference outSpatialReference) {
        this._params.setOutSpatialReference(outSpatialReference);
    }

    /**
     * @return the accumulateAttributeNames
     */
    public String[] getAccumulateAttributeNames() {
        return _params.getAccumulateAttributeNames();
    }

    /**
     * @param accumulateAttributeNames
     *        the accumulateAttributeNames to set
     */
    public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
        // The array goes to _params as given, with no copy here.
        this._params.setAccumulateAttributeNames(accumulateAttributeNames);
    }

    /**
     * @return the outputLines
     */
    public NAOutputLine getOutputLines() {
        return _params.getOutputLines();
    }

    /**
     * @param outputLines
     *        the outputLines to set
     */
    public void setOutputLines(NAOutputLine outputLines) {
        this._params.setOutputLines(outputLines);
    }

    /**
     * @return the name of the impedance attribute
     */
    public String getImpedanceAttributeName() {
        return _params.getImpedanceAttributeName();
    }

    /**
     * @param impedanceAttributeName
     *        the impedanceAttributeName to set
     */
    public void setImpedanceAttributeName(String impedanceAttributeName) {
        this._params.setImpedanceAttributeName(impedanceAttributeName);
    }

    /**
     * @return array of restriction attribute names
     */
    public String[] getRestrictionAttributeNames() {
        return _params.getRestrictionAttributeNames();
    }

    /**
     * @param restrictionAttributeNames
     *        the restrictionAttributeNames to set
     */
    public void setRestrictionAttributeNames(String[] restrictionAttributeNames) {
        // The array goes to _params as given, with no copy here.
        this._params.setRestrictionAttributeNames(restrictionAttributeNames);
    }

    /**
     * @return UTurnRestriction enum indicating where to restrict U-Turns
     */
    public UTurnRestriction getRestrictUTurns() {
        return _params.getRestrictUTurns();
    }

    /**
     * @param restrictUTurns
     *        UTurnRestriction indicating where to restrict U-Turns
     */
    public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
        this._params.setRestrictUTurns(restrictUTurns);
    }

    /**
     * @return whether the network hierarchy is used during solve
     */
    public Boolean getUseHierarchy() {
        // A Boolean wrapper, so null can be stored and returned as well as true and false; callers
        // unboxing it must allow for null.
        return _params.getUseHierarchy();
    }

    /**
     * @param useHierarchy
     *        whether the network hierarchy is used during solve
     */
    public void setUseHierarchy(Boolean useHierarchy) {
        // null is passed through like any other value.
        this._params.setUseHierarchy(useHierarchy);
    }

    /**
     * @return the precision of the output geometries, in the units of getOutputGeometryPrecisionUnits
     */
    public Double getOutputGeometryPrecision() {
        // Can be null. The number has meaning only with getOutputGeometryPrecisionUnits, so change
        // both together; 10 means 10 meters only when the units are meters.
        return _params.getOutputGeometryPrecision();
    }

    /**
     * @param outputGeometryPrecision
     *        the precision of the output geometries, in the units of getOutputGeometryPrecisionUnits
     */
    public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
        // Setting the precision leaves the units unchanged.
        this._params.setOutputGeometryPrecision(outputGeometryPrecision);
    }

    /**
     * @return the units to which the outputGeometryPrecision value refers
     */
    public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
        return _params.getOutputGeometryPrecisionUnits();
    }

    /**
     * @param outputGeometryPrecisionUnits the units of the outputGeometryPrecision value
     */
    public void setOutputGeometryPrecisionUnits(Unit.EsriUnit outputGeometryPrecisionUnits) {
        this._params.setOutputGeometryPrecisionUnits(outputGeometryPrecisionUnits);
    }

    /**
     * @return true if z-values are returned with geometries
     */
    public boolean isReturnZ() {
        return _params.isReturnZ();
    }

    /**
     * @param returnZ true if z-values should be returned with geometries
     */
    public void setReturnZ(boolean returnZ) {
        this._params.setReturnZ(returnZ);
    }

    /**
     * Depends only on _params and 0 when it is null, in step with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_params == null) ? 0 : _params.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass, so instances of two different subclasses never compare equal even with equal
        // _params.
        if (getClass() != obj.getClass())
            return false;
        NAParameters other = (NAParameters) obj;
        if (_params == null) {
            if (other._params != null)
                return false;
        } else if (!_params.equals(other._params))
            return false;

        return true;
    }
    
    
}
