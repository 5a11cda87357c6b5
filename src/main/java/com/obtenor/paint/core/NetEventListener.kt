/*
 * Sends local panel events to the room through the network client. The event-specific payload goes
 * either as bytes into objectOutput or as fields of a JSON object, chosen by eventType. The
 * accompanying materials are then written into a second byte buffer: a count prefix, then a class
 * name and the serialized object for each one. Both byte arrays, the event type, the room name and
 * the client id are put into one JSON object and emitted as "event". From panel version 4, the
 * class names are the registered names from PanelObjects, and objects without a name are left out;
 * below 4, the full Java class name is written. JSON and I/O errors are logged, and the event is
 * not sent.
 */
package com.obtenor.paint.core

import com.obtenor.paint.action.Action
import com.obtenor.paint.action.EraseMaterialAction
import com.obtenor.paint.action.PenAction
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.serializable.ByteArrayOutput
import com.obtenor.paint.serializable.ObjectSerializable
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.libreoffice.paint.drawable.PPTMaterial
import org.libreoffice.paint.drawable.PdfMaterial
import org.libreoffice.paint.drawable.WordMaterial

import java.io.IOException

class NetEventListener(
        private val panelManager: PanelManager?,
        private val netManager: PanelNetManager)
    : PanelManager.OnEventListener {

    override fun onEvent(eventType: Int, materials: List<ObjectSerializable>, obj: Any) {
        // Without a panel, or outside a room, the method returns and nothing is sent.
        if (panelManager == null || !netManager.isInRoom) {
            return
        }
        // This is a var because types 26 to 28 replace it with the caller's buffer, and because a
        // fresh buffer for the materials takes its place later.
        var objectOutput = ByteArrayOutput()
        try {
            // For type 23 this becomes an empty list, and for version 4 and up it is filtered.
            var objMaterials: List<ObjectSerializable> = materials
            val json = JSONObject()
            // The event payload is either serialized into objectOutput or put into json
            when (eventType) {
                1 -> {
                    val info = obj as PenAction.PenActionInfo
                    info.writeObject(objectOutput)
                }
                6 -> {
                    val data = obj as EraseMaterialAction.EventData
                    data.writeObject(objectOutput)
                }
                7 -> {
                    // Only the first two entries are written, so the array needs at least two
                    // elements.
                    val ids = obj as IntArray
                    objectOutput.write(Utils.intToByteArray(ids[0]))
                    objectOutput.write(Utils.intToByteArray(ids[1]))
                }
                8 -> {
                    val image = obj as Image
                    image.writeObject(objectOutput)
                }
                10 -> {
                    val matrix = obj as ShapeMatrix
                    matrix.writeObject(objectOutput)
                }
                11 -> {
                    json.put("info", obj)
                }
                14, 17, 19 -> {
                    objectOutput.write(Utils.intToByteArray(obj as Int))
                }
                34 -> {
                    json.put("erase_rects_info", obj)
                }
                22 -> {
                    json.put("fast_draw", obj as Boolean)
                }
                // The selected materials travel only as an id array, plus the ShapeMatrix bytes.
                // objMaterials is emptied so they are not also serialized in full. Every element
                // of materials must be a Material for the cast to succeed.
                23 -> {
                    val jArray = JSONArray()
                    for (i in materials.indices) {
                        val m = materials[i] as Material
                        jArray.put(m.id)
                    }
                    json.put("selections", jArray)
                    objMaterials = ArrayList()
                    (obj as ShapeMatrix).writeObject(objectOutput)
                    json.put("doit", true)
                }
                24 -> {
                    val list = obj as List<ObjectSerializable>
                    Utils.writeListObject(panelManager, list, objectOutput)
                }
                25 -> {
                    json.put("deletes", obj)
                }
                32 -> {
                    json.put("deletes", obj)
                }
                31 -> {
                    val pen = obj as Pen
                    pen.writeObject(objectOutput)
                }
                21 -> {
                    json.put("select", obj)
                }
                41 -> {
                    val wordMaterial = obj as WordMaterial
                    wordMaterial.writeObject(objectOutput)
                }
                40 -> {
                    val pdfMaterial = obj as PdfMaterial
                    pdfMaterial.writeObject(objectOutput)
                }
                39 -> {
                    val pptMaterial = obj as PPTMaterial
                    pptMaterial.writeObject(objectOutput)
                }
                43 -> {
                    val text = obj as Text
                    text.writeObject(objectOutput)
                }
                // The payload arrives already serialized and replaces the output
                26, 27, 28 -> {
                    // The caller's buffer becomes objectOutput and is then closed below like any
                    // other payload buffer.
                    objectOutput = obj as ByteArrayOutput
                }
                29, 42 -> {
                    json.put("info", obj)
                }
                36 -> {
                    val netRelatedPenList = obj as List<PanelNetManager.NetPenActionData>
                    val penArray = JSONArray()
                    for (data in netRelatedPenList) {
                        val item = JSONObject()
                        item.put("object", "${data.`object`}")
                        item.put("action", data.action)
                        penArray.put(item)
                    }
                    json.put("pens", penArray)
                }
                33 -> {
                    json.put("redraw_rect", obj)
                }
                else -> {
                }
            }

            // The payload bytes are taken before closing. objectOutput then becomes a new buffer
            // for the material list.
            val objectBytes = objectOutput.toByteArray()
            objectOutput.close()
            val materialBytes: ByteArray
            objectOutput = ByteArrayOutput()

            val version = panelManager.version
            // Objects without a registered name are filtered out before the count is written, so
            // the count matches the entries that follow. For example, 3 objects with one unnamed
            // give a count of 2 and two name-and-object pairs.
            if (version >= 4) {
                // Objects that cannot be named are not written, so they are not counted either.
                objMaterials = objMaterials.filter {
                    (it is Material && PanelObjects.getDrawableName(it.javaClass) != "") ||
                            (it is Action && PanelObjects.getActionName(it.javaClass) != "")
                }
            }
            objectOutput.write(Utils.intToByteArray(objMaterials.size))
            for (g in objMaterials) {
                // A reader must apply the same version rule to tell whether a name is a full class
                // name or a registered name.
                if (version < 4) {
                    Utils.writeOutputStreamString(objectOutput, g.javaClass.name)
                } else {
                    val className: String
                    if (g is Material) {
                        className = PanelObjects.getDrawableName(g.javaClass)
                    } else if (g is Action) {
                        className = PanelObjects.getActionName(g.javaClass)
                    } else {
                        continue
                    }
                    // Only objects with a registered name remain at this point
                    if (className != "") {
                        Utils.writeOutputStreamString(objectOutput, className)
                    }
                }

                (g as? Material)?.id
                // Each object writes itself right after its name, so the reader takes the name
                // first to pick the type.
                g.writeObject(objectOutput)
            }
            materialBytes = objectOutput.toByteArray()

            json.put("action", eventType)
            json.put("objects", objectBytes)
            json.put("materials", materialBytes)

            json.put("room", netManager.roomName)
            json.put("id", netManager.id)
            // toAll is always false for events sent here.
            json.put("toAll", false)

            // The client is gone once the room is left meanwhile: the event is then not sent.
            netManager.client?.emit("event", json)
        } catch (e: JSONException) {
            XLog.error("emit event: " + Utils.getStackTrace(e))
        } catch (e: IOException) {
            XLog.error("emit event: " + Utils.getStackTrace(e))
        } finally {
            try {
                // This closes whichever buffer is current: the material buffer, or the payload
                // buffer if an exception came earlier.
                objectOutput.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
