// Stand-in for the vendor UWB SDK's extension handle (com.ralvelor.uwb.extension, obfuscated
// a_2). No UWB service exists here; UwbHelper hands out none, so only the type is needed.
package com.ralvelor.uwb.extension

class a_2
