#define PROCESSING_TEXTURE_SHADER

uniform sampler2D texture;
uniform vec2 texOffset;

varying vec4 vertColor;
varying vec4 vertTexCoord;

// Laplacian: flat areas go black, edges stay bright.
void main() {
  vec2 p = vertTexCoord.st;
  vec2 dx = vec2(texOffset.x, 0.0);
  vec2 dy = vec2(0.0, texOffset.y);
  vec4 sum = 4.0 * texture2D(texture, p)
    - texture2D(texture, p - dx) - texture2D(texture, p + dx)
    - texture2D(texture, p - dy) - texture2D(texture, p + dy);
  gl_FragColor = vec4(sum.rgb, 1.0);
}
