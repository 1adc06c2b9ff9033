#!/bin/bash
# Renders a bitmap font for TextRenderer from a TrueType font (Debian fonts-dejavu-core) with
# ImageMagick and adds it to the resource archive with tools/add-resource.sh:
# - fonts/NAME: u8 glyph count, one u8 width per glyph, u8 line height;
# - fonts/NAME.png: the glyphs left to right, wrapped at 256 px (TextRenderer takes x offsets
#   modulo 256) into rows of the line height;
# - fonts/chars.bin, the CharCodeTable all fonts share: u8 format 0, u8 count, u16 little-endian
#   keys. Glyph i draws key i: key 0 (no glyph; code 0 ends a line in TextRenderer), then ASCII 32..126.
# Usage: tools/make-font.sh NAME SIZE COLOUR [TTF]
# The shipped fonts (Display2.init):
#   tools/make-font.sh font.bin 20 white; tools/make-font.sh main.bin 20 '#ffd040'
#   tools/make-font.sh small.bin 14 white; tools/make-font.sh large.bin 30 white
#   tools/make-font.sh message.bin 20 white; tools/make-font.sh money.bin 20 '#ffd040'
set -e
name=$1 size=$2 colour=$3
ttf=${4:-/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf}
tools="$(cd "$(dirname "$0")" && pwd)"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
render() { convert -background none -fill "$colour" -font "$ttf" -pointsize "$size" label:"$1" "$2"; }
width() { identify -format %w "$1"; }
render xx "$tmp/xx.png"
render 'x x' "$tmp/x_x.png"
height=$(identify -format %h "$tmp/xx.png")
widths=(0) x=0 y=0 args=()
for code in $(seq 32 126); do
  if [ $code = 32 ]; then
    w=$(( $(width "$tmp/x_x.png") - $(width "$tmp/xx.png") ))
  else
    c=$(printf "\\$(printf %03o $code)")
    [ "$c" = '\' ] && c='\\'
    [ "$c" = '%' ] && c='%%'
    render "$c" "$tmp/$code.png"
    w=$(width "$tmp/$code.png")
  fi
  if [ $((x + w)) -gt 256 ]; then x=0; y=$((y + height)); fi
  # TextRenderer draws glyphs below index 86 (codes below 117) one pixel lower; the rest sit one
  # pixel lower in their cells so all share a baseline.
  [ $code = 32 ] || args+=("$tmp/$code.png" -geometry +$x+$((y + (code >= 117))) -composite)
  widths+=($w)
  x=$((x + w))
done
convert -size 256x$((y + height)) xc:none "${args[@]}" png32:"$tmp/sheet.png"
{ printf "\\$(printf %03o ${#widths[@]})"; for w in "${widths[@]}"; do printf "\\$(printf %03o $w)"; done
  printf "\\$(printf %03o $height)"; } > "$tmp/font"
{ printf '\000\140\000\000'; for code in $(seq 32 126); do printf "\\$(printf %03o $code)\\000"; done; } > "$tmp/chars"
"$tools/add-resource.sh" fonts/chars.bin "$tmp/chars" "fonts/$name" "$tmp/font" "fonts/$name.png" "$tmp/sheet.png"
