package st.servicepoint.powerdot.ui

/*
 * Kleingeschriebene Namen der Pd-Tokens, wie die Schirme sie nutzen; jeder steht für genau
 * den Wert aus Theme.kt bzw. Bausteine.kt. Eigene Datei, weil Kotlin für PdVoid und pdVoid
 * in derselben Datei denselben JVM-Getter bauen würde.
 */
val pdVoid = PdVoid
val pdVoid2 = PdVoid2
val pdBone = PdBone
val pdDim = PdDim
val pdFaint = PdFaint
val pdHot = PdHot
val pdUmriss = PdUmriss
val pdHair = PdHair
val pdGut = PdGut
val pdWarn = PdWarn
val pdMono = PdMono
val pdKennung = PdKennung
internal val pdKnopfForm = PdKnopfForm
