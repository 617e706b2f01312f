/*
 * Declares Room access to the location table: inserts, deletes and updates by entity, a row count,
 * and reads filtered by lid, by state, or by inclusive longitude and latitude ranges.
 */
package com.brarolia.V1Driver

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

@Dao
interface LocationDao {
    @Query("SELECT * FROM location")
    fun getAll(): List<Location>

    @Insert
    fun insert(location: Location)

    @Insert
    fun insertAll(locations: List<Location>)

    @Delete
    fun delete(location: Location)

    @Delete
    fun deleteAll(locations: List<Location>)

    @Update
    fun update(location: Location)

    @Update
    fun updateAll(locations: List<Location>)

    @Query("SELECT COUNT(*) from location")
    fun countLocations(): Int

    /**
     * Returns a list rather than one row, so an unknown lid yields an empty list.
     */
    @Query("SELECT * FROM Location where lid == :lid")
    fun refresh(lid: Int): List<Location>

    @Query("SELECT * FROM Location where state == :state")
    fun poi(state: Int) : List<Location>

    //Locations inside a longitude/latitude bounding box
    @Query("SELECT * FROM Location where longitude BETWEEN :longitudeLow AND :longitudeHigh AND latitude BETWEEN :latitudeLow AND :latitudeHigh")
    fun nearBy(longitudeLow: Double, longitudeHigh: Double, latitudeLow: Double, latitudeHigh: Double): List<Location>
}
