package com.brarolia.V1Driver

import android.app.Application
import android.media.AudioManager
import com.google.android.gms.maps.model.LatLng
import kotlin.math.max
import kotlin.math.min

class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {

    companion object {

        /**
         * Must be set before TestHit, createNewPin or queryNearBy run; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var currentCoordinate: LatLng

        private var muteButtonMuteActive: String? = null

        private var savvyOverideSliderPosition = 0f
        private var currentSpeed : Double = 0.0
        private var currentDirection : Double = 0.0

        private var timerTickData = 0

        var audioPlayerState: PlayerStateType = PlayerStateType.off
        var alertCache: AlertCache = AlertCache()
        var muteBand: MutableList<Alert> = mutableListOf()
        var lockBand: MutableList<Alert> = mutableListOf()
        var recorderOn: RecorderMode = RecorderMode.stop
    }

    fun snoozed() : Boolean{
        val timeNow = timeNow()
        var b = ""
        var oldtime = timeNow
        val alert = alertCache.GetSmoothedAlert()
        // Walks backwards because entries are removed inside the loop; removing index i leaves the
        // lower indexes still to be visited unchanged.
        loop@ for (i in (muteBand.size - 1) downTo 0) {
            when (muteBand[i].muteReason) {
                Location.HitType.userSnooze, Location.HitType.autoSnooze ->
                {
                    when (muteBand[i].band) {
                        band.k, band.laser-> {
                            if ((timeNow) > (muteBand[i].muteTime!! + Settings.sharedInstance.snoozemuteTime)) {
                                muteBand.removeAt(i)
                                // "Snooze Cleared" is spoken only when the list ends up empty, so
                                // any remaining mute or snooze entry holds it back.
                                if (muteBand.size == 0) {
                                    if (Settings.sharedInstance.voiceOn && Settings.sharedInstance.voiceSpeakAllClear) {
                                        audioPlayerState = PlayerStateType.poiVoicePlayingStarted
                                        speech("Snooze Cleared")
                                    }
                                }
                            } else {
                                if (matchFrequency(alert,muteBand[i])) { muteBand[i].muteTime = timeNow() } // keep refreshing while the frequency is still hitting
                                b = Location.BandPub(muteBand[i].band.ordinal)+" "
                                if (muteBand[i].muteTime!!<timeNow) { oldtime = muteBand[i].muteTime!!}
                                // Stops at the first live k or laser snooze, so only the newest
                                // such entry sets the label and refreshes; older snooze entries
                                // and any mute entries below it are not checked on this call.
                                break@loop
                            }
                        }
                    }
                }
                Location.HitType.autoMute, Location.HitType.userMute ->
                {
                    // Mute entries last only while the smoothed alert still matches their
                    // frequency.
                    if (!matchFrequency(alert,muteBand[i])) { muteBand.removeAt(i)   }
                }
                else -> { b = "" }
            }
        } // for loop

        if (b != "") {
            val minutes = (Settings.sharedInstance.snoozemuteTime - (timeNow - oldtime)) / 60
            val sminute = "%.1f".format(minutes)
            muteButtonMuteActive = "Snooze " +  b + sminute
        }
        // muteButtonMuteActive is only written when a snooze is live; a false result leaves the
        // previous label in place.
        return b != ""
    }
    
    /**
     * True when speed in km/h (m/s times 3.6, plus 0.5 to round) is under the slider, e.g. 10 m/s
     * gives 36.5, which is below a slider at 40.
     */
    fun CheckSavvy(): Boolean { if ((currentSpeed * 3.6) + 0.5 < savvyOverideSliderPosition) return true else return false }

    fun TestHit(alert: Alert, activeBand:Boolean, savvyHit:Location.HitType): Location.HitType {

        var returnHit: Location.HitType? = null
        
        var found = false
        var island = false
        var touchedHits: List<Location> = emptyList()

        try {
            val allHits = queryNearBy()

            // No records nearby falls through to the no-hit branch.
            if (allHits.size > 0) {
                for (hit in allHits) {
                    var hitmatch = hit.Hit(currentCoordinate, alert.frequency, Settings.sharedInstance.minNumberHit, Settings.sharedInstance.minMetersHit, Settings.sharedInstance.minHertzHit, Settings.sharedInstance.minHoursHit)

                    when (hitmatch) {

                        Location.HitType.whiteArea -> { island = true }
                        
                        Location.HitType.savvySet -> { }

                        Location.HitType.miss -> { /* nothing happen */ }
                        
                        Location.HitType.duplicate -> {
                            if (matchBand(lockBand,alert)) {
                                returnHit = Location.HitType.userLockPend
                                hit.state = Location.HitType.userLockPend.ordinal
                                hit.Update(true,"userLockPend")
                                timerTickData = 0
                            }
                            if (returnHit == null) returnHit = hitmatch
                        }

                        // A demoted or dud record is reset to a fresh new_ record and its
                        // visitpromoted count goes up.
                        Location.HitType.demoted, Location.HitType.dud  -> { // become real threat again
                            if (activeBand == false) { if (returnHit == null) returnHit = Location.HitType.ignored }
                            // During recorder playback stored hits are left untouched unless
                            // debugPlaybackOn is set; the returned type is still computed.
                            if (Settings.sharedInstance.debugPlaybackOn || recorderOn != RecorderMode.play ) {
                                hit.occurance = 1
                                hit.date = timeNow()
                                hit.state = Location.HitType.new_.ordinal
                                hit.visitcount = 0
                                hit.visitstate = Location.VisitType.confirmed.ordinal
                                hit.visitdate = hit.date
                                hit.visitpromoted++
                                hit.speed = (currentSpeed * 3.6).toFloat()
                                hit.direction = currentDirection
                                hit.ratio = alert.ratio.toFloat()
                                hit.normal = alert.normal.toFloat()
                                hit.Update(true,"demote > new")
                                timerTickData = 0
                            }
                            if (returnHit == null) returnHit = Location.HitType.new_
                        }

                        Location.HitType.loggedConfirmed -> {
                            if (activeBand == false && Settings.sharedInstance.debugLogIgnoredOn) {
                                 hit.occurance++
                                 hit.date = timeNow()
                                 hit.visitcount = 0
                                 hit.visitstate = Location.VisitType.confirmed.ordinal
                                 hit.visitdate = hit.date
                                 hit.speed = (currentSpeed * 3.6).toFloat()
                                 hit.direction = currentDirection
                                 hit.AddError(alert.frequency)
                                 hit.ratio = alert.ratio.toFloat()
                                 hit.normal = alert.normal.toFloat()
                                hit.Update(false,"loggedConfirmed")
                                timerTickData = 0
                             }
                            found = true
                        }

                        // found stops the no-hit branch from adding a second logged pin at a place
                        // that already has one.
                        Location.HitType.logged -> { found = true }

                        Location.HitType.learning-> {
                            if (activeBand == false) { hitmatch = Location.HitType.ignored
                                if (returnHit == null) returnHit = hitmatch
                            }
                            if (Settings.sharedInstance.debugPlaybackOn || recorderOn != RecorderMode.play ) {
                                hit.occurance++
                                hit.date = timeNow()
                                // Stores hitmatch, which is already ignored when the band is
                                // inactive; a lockBand match below replaces it with userLockPend.
                                hit.state = hitmatch.ordinal
                                hit.visitcount = 0
                                hit.visitstate = Location.VisitType.confirmed.ordinal
                                hit.visitdate = hit.date
                                hit.speed = (currentSpeed * 3.6).toFloat()
                                hit.direction = currentDirection
                                hit.AddError(alert.frequency)
                                hit.ratio = alert.ratio.toFloat()
                                hit.normal = alert.normal.toFloat()
                                
                                if (matchBand(lockBand,alert)) {
                                    hit.state = Location.HitType.userLockPend.ordinal
                                    hitmatch = Location.HitType.userLockPend
                                }
                                hit.Update(true,"learning > "+ hitmatch)
                                timerTickData = 0
                            }
                            if (returnHit == null) returnHit = hitmatch
                        }

                        // Lock and GPS-mute matches overwrite returnHit unconditionally, so they
                        // win over earlier first-set results, and the last such hit in the list
                        // decides.
                        Location.HitType.userLock, Location.HitType.userLockPend   -> {
                            // Collected so TestVisit runs once for all of them after the loop.
                            touchedHits = touchedHits + hit
                            returnHit =  hitmatch
                        }
                        
                        Location.HitType.gpsMute -> {
                            touchedHits = touchedHits + hit
                            returnHit =  hitmatch
                        }
                        Location.HitType.gpsMuteDem -> {
                            touchedHits = touchedHits + hit
                            returnHit =  hitmatch
                        }

                        Location.HitType.gpsMuteLocked  -> {
                            touchedHits = touchedHits + hit 
			                if (activeBand == false) { hitmatch = Location.HitType.ignored }
                            if (Settings.sharedInstance.debugPlaybackOn == false && recorderOn == RecorderMode.play ) { } else {
                                hit.occurance++
                                hit.date = timeNow()
                                // The record is stored back as gpsMute, not gpsMuteLocked.
                                hit.state = Location.HitType.gpsMute.ordinal
                                hit.visitcount = 0
                                hit.visitstate = Location.VisitType.confirmed.ordinal
                                hit.visitdate = hit.date
                                hit.speed = (currentSpeed * 3.6).toFloat()
                                hit.direction = currentDirection
                                hit.AddError(alert.frequency)
                                hit.ratio = alert.ratio.toFloat()
                                hit.normal = alert.normal.toFloat()
                                hit.Update(true,"gpsMuteLocked")
                                timerTickData = 0
                            }
                           
                            returnHit =  hitmatch
                        }            

                        Location.HitType.gpsMuteConfirmed -> {
			                touchedHits = touchedHits + hit
                            
                            if (Settings.sharedInstance.debugPlaybackOn == false && recorderOn == RecorderMode.play ) { } else {
                                hit.occurance++
                                hit.date = timeNow()
                                hit.visitcount = 0
                                hit.visitstate = Location.VisitType.confirmed.ordinal
                                hit.visitdate = hit.date
                                hit.speed = (currentSpeed * 3.6).toFloat()
                                hit.direction = currentDirection
                                hit.AddError(alert.frequency)
                                hit.ratio = alert.ratio.toFloat()
                                hit.normal = alert.normal.toFloat()
                                hit.Update(false,"gpsMuteConfirmed")
                                timerTickData = 0
                            }
                        
                            // A confirmed GPS mute is reported to the caller as plain gpsMute.
                            returnHit =  Location.HitType.gpsMute
                        }

                        else -> { if (returnHit == null) returnHit = hitmatch }

                    }  // when hitmatch
                } // for
                 
                // once for all above hits
                if (touchedHits.size > 0) {
                    TestVisit(touchedHits)
                }
                
                // A whiteArea hit anywhere in the results discards returnHit and falls through to
                // the no-hit branch below, which returns whiteArea only for an active band with no
                // kOutOfBox or savvy mute.
                if ( returnHit != null && island == false) {
                    return returnHit 
                }


            } // allhits.size

        } catch ( e: Exception) { 
            // Any failure during the search returns error without creating a pin.
            Settings.vprint("Error searching CoreData for TestHit "+ e)
            return Location.HitType.error
        }

        // no usable hit nearby, so this must be a new hit
        if (!activeBand) {
            if (Settings.sharedInstance.debugLogIgnoredOn && found == false) {
                createNewPin(alert, Location.HitType.logged)
            }
            return Location.HitType.ignored

        } else if (savvyHit == Location.HitType.kOutOfBox) {
            if (Settings.sharedInstance.debugLogIgnoredOn && found == false) {
                createNewPin(alert, Location.HitType.logged)
            }
            return savvyHit

        } else if (savvyHit == Location.HitType.savvyHardMute ||
            savvyHit == Location.HitType.savvyMute
        ) {
                return savvyHit

        } else if (island) {
            return Location.HitType.whiteArea

        } else {
            // The only path that stores a new_ pin; inactive bands get at most a logged pin.
            createNewPin(alert, Location.HitType.new_)
            return Location.HitType.new_
        }
    }

    fun createNewPin(alert: Alert, state: Location.HitType) {
        val hit: Location = Location()
        hit.longitude = currentCoordinate.longitude
        hit.latitude = currentCoordinate.latitude
        hit.band = alert.band.ordinal
        hit.frequency = alert.frequency
        hit.occurance = 1
        hit.date = timeNow()
        // The enum ordinal is what gets stored, so reordering HitType changes the meaning of saved
        // rows.
        hit.state = state.ordinal
        hit.visitcount = 0
        hit.visitstate = Location.VisitType.confirmed.ordinal
        hit.visitdate = hit.date
        hit.visitpromoted = 0
        hit.visitdemoted = 0

        // Stored in km/h, taking currentSpeed as m/s.
        hit.speed = (currentSpeed * 3.6).toFloat()
        hit.direction = currentDirection
        hit.AddError(alert.frequency)
        hit.ratio = alert.ratio.toFloat()
        hit.normal = alert.normal.toFloat()
        hit.Insert(true, "createNewPin " + state)
        timerTickData = 0
    }

    fun queryNearBy() : List<Location> {
        val coord = GeoLocation.fromDegrees( currentCoordinate.latitude, currentCoordinate.longitude) 
        var boundaries: List<GeoLocation> = emptyList()
        try {
            val d: Double = Settings.sharedInstance.minMetersHit
            // Box around the current position with half-size minMetersHit, on a sphere of the
            // WGS84 equatorial radius in metres.
            boundaries = coord.boundingCoordinates(d, 6378137.0)
        } catch ( e: java.lang.Exception) { assert(false) { "Fatal Math Error" + e} }
        assert(boundaries.size == 2){ "Fatal Math Error" }
        
        // min and max make the query independent of which corner comes first. The result is a
        // rectangle, so its corners reach further than minMetersHit.
        val latTop = max(boundaries[0].degLat,boundaries[1].degLat)
        val latBot = min(boundaries[0].degLat,boundaries[1].degLat)
        val lonTop = max(boundaries[0].degLon,boundaries[1].degLon)
        val lonBot = min(boundaries[0].degLon,boundaries[1].degLon)
        return AppDatabase.appDatabase.locationDao().nearBy(lonBot,lonTop,latBot,latTop)
    }

  
    fun TestPOI(targetLoc: android.location.Location): String {

        // Returned unchanged when there are no POIs or the query fails.
        var str = "No POI's"
        try { 
            val allPOI = AppDatabase.appDatabase.locationDao().poi(Location.HitType.poi.ordinal)
            if (allPOI.size > 0) { 
                // Linear scan for the nearest POI by straight-line distance in metres.
                var smallest: Double = Double.POSITIVE_INFINITY
                var poiCoord: Location? = null
                for (hit in allPOI) {
                    val origin = android.location.Location("")
                    origin.latitude = hit.latitude
                    origin.longitude = hit.longitude
                    val distance = targetLoc.distanceTo(origin).toDouble()
                    if (distance < smallest) {
                        smallest = distance
                        poiCoord = hit
                    }
                }
                
                // Metres times the unit factor with no decimals, e.g. 1234 m with a factor of
                // 0.001 gives "1".
                val sdstance = "%.0f".format(smallest * Settings.sharedInstance.distanceConversionToMetric)
                // poiCoord is set here because the list is non-empty and any finite distance is
                // below infinity.
                str = "$sdstance ${Settings.sharedInstance.distanceConversionToMetricUnit} ${poiCoord!!.messageStr}"
            }
        } catch ( e : Exception) {
            Settings.vprint("Error searching CoreData for POI Hit")
        }
        return str
    }

    enum class PlayerStateType { brap,voice,voicePlaying,voicePlayingStarted,silence,stop,stopFull,stopFullVoice,startUpVoice,startUpVoicePlaying,startUpVoicePlayingStarted,poiVoice,poiVoicePlaying,poiVoicePlayingStarted,startUp,startUpPlaying,off }

    enum class RecorderMode { stop,play,record,pause }

}
