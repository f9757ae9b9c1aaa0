// Stands in for a real ad network (waterfall only); see NetworkStandIn.
package com.velvovik.adapters

class BetaAdapter : NetworkStandIn("Beta")
