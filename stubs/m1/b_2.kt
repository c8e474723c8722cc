// Stand-in for the vendor UI SDK's alert dialog builder under its minified name m1.b_2 (the same
// builder as dialog.AlertDialogBuilder, which holds the members).
package m1

typealias b_2 = dialog.AlertDialogBuilder
