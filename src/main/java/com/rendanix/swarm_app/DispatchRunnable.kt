/*
 * Wraps one deferred call in a Runnable, with an integer kind choosing the call when run executes.
 * The three constructors fill the same four fields in different orders, and the second one fixes
 * kind to 0 for a tunnel start. run casts target and payload to the types its branch expects and
 * forwards code unchanged as the branch's numeric argument. If target or payload does not match
 * the branch, the cast fails with ClassCastException at run time, not at construction.
 */
package com.rendanix.swarm_app

import android.content.Intent
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice

import d.j_2

import f.ActivityResultRegistry

import java.io.Serializable

import t.q_2

/**
 * Runnable that performs one of several deferred calls, selected by [kind].
 */
class DispatchRunnable : Runnable {

    /**
     * Forwarded unchanged into whichever call run makes; its meaning depends on the branch.
     */
    val code: Int
    val kind: Int
    val target: Any?
    val payload: Any?

    constructor(code: Int, kind: Int, target: Any?, payload: Any?) {
        this.kind = kind
        this.target = target
        this.code = code
        this.payload = payload
    }

    constructor(code: Int, service: SwarmVpnService?, message: String?) {
        this.kind = 0
        this.code = code
        this.target = service
        this.payload = message
    }

    /**
     * The closeable becomes payload, so it must have the type that the chosen kind later casts
     * payload to.
     */
    constructor(target: Any?, closeable: AutoCloseable?, code: Int, kind: Int) {
        this.kind = kind
        this.target = target
        this.payload = closeable
        this.code = code
    }

    override fun run() {
        // Any kind outside 0 to 4 ends in the last branch, which treats code as a camera device
        // error.
        when (kind) {
            0 -> {
                val service = target as SwarmVpnService
                val message = payload as String
                SwarmVpnService.runTun2Socks(code, service, message)
            }

            1 -> {
                // Deliver the result to its registered callback, or keep it until one is registered
                val result = (payload as S1.a_2).H
                val registry: ActivityResultRegistry = target as j_2
                // If no key maps to this code, the result is dropped and nothing else happens.
                val key = registry.a.get(code) as String?
                if (key != null) {
                    val entry = registry.e.get(key) as f.f_2?
                    if (entry?.a == null) {
                        registry.g.remove(key)
                        registry.f.put(key, result)
                    } else {
                        val callback = entry.a
                        // The callback runs only when this removal reports that the key was
                        // present.
                        if (registry.d.remove(key)) {
                            callback.a(result)
                        }
                    }
                }
            }

            // The request is answered with result code 0, the value of Activity.RESULT_CANCELED,
            // and the exception travels as an extra so the receiver can inspect it.
            2 -> {
                // Report the failed IntentSender launch as a result for this request
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra(
                        "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                        payload as IntentSender.SendIntentException?,
                    )
                (target as j_2).a(code, 0, intent)
            }

            3 -> {
                (target as s0.a_2).b.n(code, payload as Serializable?)
            }

            // Here code is the capture sequence id and payload is the session it belonged to.
            4 -> {
                ((target as s.i_2).b as CameraCaptureSession.CaptureCallback)
                    .onCaptureSequenceAborted(payload as CameraCaptureSession, code)
            }

            else -> {
                (target as q_2).a.onError(payload as CameraDevice, code)
            }
        }
    }
}
