// Stand-in for the Mapbox Maps SDK style property (not served here): where a marker's image sits on its point.
package com.mapbox.maps.extension.style.layers.properties.generated

enum class IconAnchor { CENTER, BOTTOM }
