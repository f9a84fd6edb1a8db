/* Stand-in for the host's comment ad beans a$b and a$e. */
package com.kugou.android.ads.model.bean

class a {
    class b

    class e
}
