// Stand-in for the vendor UWB SDK's ranging session handle (com.ralvelor.uwb, obfuscated a_2).
// No UWB service exists here; UwbHelper hands out no session, so only the type is needed.
package com.ralvelor.uwb

class a_2
