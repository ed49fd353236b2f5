/*
 * Holds a centre point and a radius measured in an Elasticsearch DistanceUnit.
 */
package com.esri.bds.model

import org.elasticsearch.common.unit.DistanceUnit

case class DistanceFilter(point: Point, distance: Double, unit: DistanceUnit)

object DistanceFilter
