#!/usr/bin/env bash
# Writes an R class for each unpacked AAR from its R.txt (the build keeps only classes.jar), giving
# each resource a distinct id so library code that tags views with R.id values works; a resource
# that aapt packaged with the app (app-r/R.txt) keeps the id aapt gave it.
# Run from the build directory, after the AARs are copied to aar/ and aapt has run.
mkdir -p aar-r
for a in aar/*.aar; do
  rtxt=$(unzip -p "$a" R.txt 2>/dev/null)
  [ -n "$rtxt" ] || continue
  pkg=$(unzip -p "$a" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
  dir=aar-r/$(echo "$pkg" | tr . /)
  mkdir -p "$dir"
  echo "$rtxt" | awk -v pkg="$pkg" '
    FNR == NR { app[$2 " " $3] = $4; next }
    { t=$2; if (!(t in seen)) { seen[t]=++n; order[n]=t }
      if ($1 == "int[]") { v=$0; sub(/^[^{]*/, "", v); line="public static final int[] " $3 " = " v ";" }
      else if (t == "styleable") line="public static final int " $3 " = " $4 ";"
      else if ((t " " $3) in app) line="public static final int " $3 " = " app[t " " $3] ";"
      else line="public static final int " $3 " = 0x" sprintf("%02x%04x", seen[t], ++c[t]) ";"
      body[t]=body[t] "    " line "\n" }
    END { print "package " pkg ";\npublic final class R {"
      for (i=1;i<=n;i++) { t=order[i]; printf "  public static final class %s {\n%s  }\n", t, body[t] }
      print "}" }' app-r/R.txt - | sed 's/= 0x\([0-9a-f]\{6\}\);/= 0x7f\1;/' > "$dir/R.java"
done
