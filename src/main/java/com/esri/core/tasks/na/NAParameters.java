package com.esri.core.tasks.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.network.NAServiceParameters;

/**
 * Parameters used for input to the Route, Closest Facility, and Service Area tasks.
 */
public abstract class NAParameters {

    /**
     * Subclasses or their tasks assign this field, and it is never set here. Every accessor
     * delegates to it and throws NullPointerException while it is null. Only equals and hashCode
     * allow null.
     */
    protected NAServiceParameters _params;

    /***
     * Gets the point barriers that define certain locations on the network that
     * impose a restriction, such as a no-loitering sign, and prevent travel at
     * this location or require additional time or cost to travel. A
     * {@link NAFeatures} object containing the barrier definitions.
     */
    public NAFeatures getPointBarriers() {
        return _params.getPointBarriers();
    }

    /**
     * Sets the point barriers that define certain locations on the network that
     * impose a restriction, such as a no-loitering sign, and prevent travel at
     * this location or require additional time or cost to travel.
     *
     * @param pointBarriers A {@link NAFeatures} object containing the barrier definitions.
     */
    public void setPointBarriers(NAFeatures pointBarriers) {
        _params.setPointBarriers(pointBarriers);
    }

    /***
     * Gets the polyline barriers that define certain sections of the network
     * that are restricted and prevent travel along this section. A
     * {@link NAFeatures} object containing the barrier definitions.
     */
    public NAFeatures getPolylineBarriers() {
        return _params.getPolylineBarriers();
    }

    /**
     * Sets the polyline barriers that define certain sections of the network
     * that are restricted and prevent travel along this section.
     *
     * @param polylineBarriers A {@link NAFeatures} object containing the barrier definitions.
     */
    public void setPolylineBarriers(NAFeatures polylineBarriers) {
        _params.setPolylineBarriers(polylineBarriers);
    }

    /***
     * Gets the polygon barriers that define areas in the network which,
     * depending upon the route task properties, are restricted and prevent
     * travel within, or prohibit stops within the area. A {@link NAFeatures}
     * object containing the barrier definitions.
     */
    public NAFeatures getPolygonBarriers() {
        return _params.getPolygonBarriers();
    }

    /**
     * Sets the polygon barriers that define areas in the network which,
     * depending upon the route task properties, are restricted and prevent
     * travel within, or prohibit stops within the area.
     *
     * @param polygonBarriers A {@link NAFeatures} object containing the barrier definitions.
     */
    public void setPolygonBarriers(NAFeatures polygonBarriers) {
        _params.setPolygonBarriers(polygonBarriers);
    }

    /**
     * Gets an array of objects containing the attributes used by the parameter
     * name to specify attribute use in the network analysis.
     */
    public AttributeParameterValue[] getAttributeParameterValues() {
        return _params.getAttributeParameterValues();
    }

    /**
     * Sets an array of objects containing the attributes used by the parameter
     * name to specify attribute use in the network analysis.
     */
    public void setAttributeParameterValues(
            AttributeParameterValue[] attributeParameterValues) {
        _params.setAttributeParameterValues(attributeParameterValues);
    }

    /**
     * Gets a Boolean value indicating whether the results will include the
     * points barriers specified in the request.
     *
     * @return <ul><li>true - include the points barriers specified in the request.</li>
     * <li>false - does not include the points barriers specified in the request.</li></ul>
     */
    public boolean isReturnPointBarriers() {
        return _params.isReturnPointBarriers();
    }

    /**
     * Sets a Boolean value indicating whether the results will include the
     * points barriers specified in the request.
     *
     * @param returnBarriers <ul><li>true - include the points barriers specified in the request.</li>
     *                       <li>false - does not include the points barriers specified in the request.</li></ul>
     */
    public void setReturnPointBarriers(boolean returnBarriers) {
        _params.setReturnPointBarriers(returnBarriers);
    }

    /**
     * Gets a Boolean value indicating whether the results will include the
     * polyline barriers specified in the request.
     *
     * @return <ul><li>true - include the polyline barriers specified in the request.</li>
     * <li>false - does not include the polyline barriers specified in the request.</li></ul>
     */
    public boolean isReturnPolylineBarriers() {
        return _params.isReturnPolylineBarriers();
    }

    /**
     * Sets a Boolean value indicating whether the results will include the
     * polyline barriers specified in the request.
     *
     * @param returnPolylineBarriers <ul><li>true - include the polyline barriers specified in the request.</li>
     *                               <li>false - does not include the polyline barriers specified in the request.</li></ul>
     */
    public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
        _params.setReturnPolylineBarriers(returnPolylineBarriers);
    }

    /**
     * Gets a Boolean value indicating whether the response will include the
     * polygon barriers specified in the request.
     *
     * @return <ul><li>true - include the polygon barriers specified in the request.</li>
     * <li>false - does not include the polygon barriers specified in the request.</li></ul>
     */
    public boolean isReturnPolygonBarriers() {
        return _params.isReturnPolygonBarriers();
    }

    /**
     * Sets a Boolean value indicating whether the response will include the
     * polygon barriers specified in the request.
     *
     * @param returnPolygonBarriers <ul><li>true - include the polygon barriers specified in the request.</li>
     *                              <li>false - does not include the polygon barriers specified in the request.</li></ul>
     */
    public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
        _params.setReturnPolygonBarriers(returnPolygonBarriers);
    }

    /**
     * Gets the spatial reference of the output route geometry.
     */
    public SpatialReference getOutSpatialReference() {
        return _params.getOutSpatialReference();
    }

    /**
     * Sets the spatial reference of the output route geometry.
     */
    public void setOutSpatialReference(SpatialReference outSpatialReference) {
        _params.setOutSpatialReference(outSpatialReference);
    }

    /***
     * Gets the cost attributes that will be calculated by the analysis and returned for each location according to the travel mode.
     */
    public String[] getAccumulateAttributeNames() {
        return _params.getAccumulateAttributeNames();
    }

    /**
     * Sets the cost attributes that will be calculated by the analysis and returned for each location according to the travel mode.
     */
    public void setAccumulateAttributeNames(
            String[] accumulateAttributeNames) {
        // The route tasks' solve may overwrite this list with the one returned by the attribute
        // helper before solving.
        _params.setAccumulateAttributeNames(accumulateAttributeNames);
    }

    /***
     * Gets the type of path to generate along the street network.
     */
    public NAOutputLine getOutputLines() {
        return _params.getOutputLines();
    }

    /**
     * Sets the type of path to generate along the street network.
     */
    public void setOutputLines(NAOutputLine outputLines) {
        _params.setOutputLines(outputLines);
    }

    /***
     * Gets the name of the impedance attribute to be used in the route task operation.
     */
    public String getImpedanceAttributeName() {
        return _params.getImpedanceAttributeName();
    }

    /**
     * Sets the name of the impedance attribute to be used in the route task operation.
     */
    public void setImpedanceAttributeName(String impedanceAttributeName) {
        // The route tasks' solve may replace this name with the helper's impedance code before
        // solving.
        _params.setImpedanceAttributeName(impedanceAttributeName);
    }

    /**
     * Gets a list of restrictions to be taken into account in the route task operation.
     */
    public String[] getRestrictionAttributeNames() {
        return _params.getRestrictionAttributeNames();
    }

    /**
     * Sets a list of restrictions to be taken into account in the route task operation.
     */
    public void setRestrictionAttributeNames(
            String[] restrictionAttributeNames) {
        _params.setRestrictionAttributeNames(restrictionAttributeNames);
    }

    /**
     * Gets how U-turns should be handled.
     */
    public UTurnRestriction getRestrictUTurns() {
        return _params.getRestrictUTurns();
    }

    /**
     * Sets how U-turns should be handled.
     */
    public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
        _params.setRestrictUTurns(restrictUTurns);
    }

    /**
     * Gets the Boolean value that specifies whether the hierarchy should be
     * used when finding the shortest path.
     */
    public Boolean getUseHierarchy() {
        return _params.getUseHierarchy();
    }

    /**
     * Sets the Boolean value that specifies whether the hierarchy should be
     * used when finding the shortest path.
     */
    public void setUseHierarchy(Boolean useHierarchy) {
        // Boxed, so null can be passed as a third state besides true and false. Its meaning is
        // left to _params.
        _params.setUseHierarchy(useHierarchy);
    }

    /**
     * Gets the output geometry precision. The precision value can be used to simplify geometry.
     * @return Geometry precision exponent
     */
    public Double getOutputGeometryPrecision() {
        return _params.getOutputGeometryPrecision();
    }

    /**
     * Sets the output geometry precision. The precision value can be used to simplify geometry.
     */
    public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
        // Boxed, so null can be passed as well as a number. Its meaning is left to _params.
        _params.setOutputGeometryPrecision(outputGeometryPrecision);
    }

    /**
     * Gets the output geometry precision. The precision units value can be used to simplify geometry only when
     * the value returned by getOutputGeometryPrecision() is set.
     *
     * @return Units
     */
    public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
        return _params.getOutputGeometryPrecisionUnits();
    }

    /**
     * Sets the output geometry precision. The precision units value can be used to simplify geometry only when
     * the value returned by getOutputGeometryPrecision() is set.
     */
    public void setOutputGeometryPrecisionUnits(
            Unit.EsriUnit outputGeometryPrecisionUnits) {
        _params.setOutputGeometryPrecisionUnits(outputGeometryPrecisionUnits);
    }

    /**
     * Gets a value which determines if z-values are returned in the route geometry.
     * @return True indicates z-values are returned in the route geometry. False otherwise.
     */
    public boolean isReturnZ() {
        return _params.isReturnZ();
    }

    /**
     * Sets a value which determines if z-values are returned in the route geometry.
     */
    public void setReturnZ(boolean returnZ) {
        _params.setReturnZ(returnZ);
    }

    @Override
    public int hashCode() {
        // The hash depends only on _params, which keeps it consistent with equals. With a null
        // _params the result is 31.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((_params == null) ? 0 : _params.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match exactly, so instances of two different subclasses are never
        // equal, even with equal _params.
        if (getClass() != obj.getClass())
            return false;
        NAParameters other = (NAParameters) obj;
        // Two instances whose _params are both null are equal.
        if (_params == null) {
            if (other._params != null)
                return false;
        } else if (!_params.equals(other._params))
            return false;
        return true;
    }


}
