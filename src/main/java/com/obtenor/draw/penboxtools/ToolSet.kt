/*
 * Holds the named tool sets and the index of the one in use, as saved to JSON.
 */
package com.obtenor.draw.penboxtools

class ToolSet {
    var currentIndex = 0

    class Set{
        var name = ""
        var tools = ArrayList<ToolsInfo>()
    }


    var sets = ArrayList<Set>()
}
