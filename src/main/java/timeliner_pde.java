/*
 * Plays an audio file while drawing a fountain of sprite-textured quads from the screen centre,
 * passes the frame through a shader filter, and overlays drifting lines of text. setup loads the
 * assets and fills the shared particle arrays, then draw starts playback on its first frame and
 * exits once the player stops playing. Before 110000 ms draw_colordream moves the particles; after
 * that draw_princess does, timing its motion from starttime, which is captured once at the switch.
 * Both routines update the same positions, velocities, varpos and lifetimes arrays and draw each
 * particle through drawParticle2.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.opengl.PShader;

public class timeliner_pde extends PApplet {

AudioPlayer player;
Minim minim;
PImage sprite;
PFont font;
PShader toon;

int npartTotal = 10000;
int npartPerFrame = 10;
float speed = 2.0f;
float gravity = 0.05f;
/**
 * Frames a particle lives before respawning; 10000 / 10 gives 1000, so spawning 10 per frame
 * recycles every particle once per lifetime.
 */
int partLifetime;

PVector[] positions, velocities, varpos;
/**
 * Per-particle age in frames; a negative value means the particle has not been born yet and is
 * skipped.
 */
int[] lifetimes;

/**
 * Frame counter and the time of the last rate sample, used to compute frate every fint seconds.
 */
int fcount, lastm;
float frate;
int fint = 3; 
PGraphics buf;

String[] text;

float timer;
float starttime;

public void stop()
{
  player.close();
  minim.stop();

  super.stop();
}

public boolean sketchFullScreen() {
    return true;
} 

public void setup(){
  size(640,480,P3D);
  buf = createGraphics(width, height, P3D);
  frameRate(30);

  minim = new Minim(this);
  player = minim.loadFile("music.mp3", 2048);

  font = loadFont("SoulLotion-Italic-32.vlw");
  textFont(font, 32);
  text = loadStrings("text.txt");

  background(255);
  sprite = loadImage("sprite.png");

  // Set the number of lifetimes
  partLifetime = npartTotal / npartPerFrame;

  // Generate the positions
  initPositions();

  // Generate the velocities
  initVelocities();

  // Generate the lifetime
  initLifetimes();

  toon = loadShader("edges.glsl");
  hint(DISABLE_DEPTH_MASK);

  // Playback is started and then paused here, and draw calls play again on its first frame.
  player.play();
  player.pause();
  
}

boolean firsttime = true;
boolean nustart = false;
float starter = 0;

public void draw(){
  if (!nustart) {
    starter = millis();
    player.play();
  }

  nustart = true;
  timer = millis();

  // The screen is never cleared after setup, so the shader filters the image accumulated from
  // earlier frames before new particles are drawn over it.
  filter(toon);

  if (!player.isPlaying()) {
     exit();
  }

  if (timer < 110000)
  {
    draw_colordream();
  }
  else
  {
    if (firsttime) {
      starttime =  timer;
    }
    firsttime = false;
    draw_princess();
  }

  float x = 20 + cos(millis() * 0.001f) * width * 0.01f;
  float y = 0 + abs(sin(millis() * 0.000009f) * height);
  // The text line advances every 10000 ms and is capped at 15, so text.txt needs at least 16
  // lines; at 37000 ms i is 3.
  int i = (int) (millis() * 0.0001f);
  if (i > 15) {
    i = 15;
  }

  fill(255 - (millis() * 0.2f), 255 - (millis() * 0.2f), 255 - (millis() * 0.2f), 3+abs(cos(millis() * 0.001f)* (16 + millis() * 0.001f)));
  text(text[i], x,y);

  // The same line is drawn a second time, 2 pixels down and right, with a separate fill.
  fill(millis() * 0.002f, 4 + abs(cos(millis() * 0.001f)* (16 + millis() * 0.001f)));
  text(text[i], x + 2.0f,y + 2.0f);
}

public void draw_colordream() {

  for (int i=0; i<npartTotal; i++)
  {
    lifetimes[i]++;

    // Wrapping the age to 0 respawns the particle at the centre on this frame.
    if (lifetimes[i] == partLifetime)
      lifetimes[i] = 0;

    if (lifetimes[i] >= 0)
    {
      // life falls from 1 toward 0 with age; at age 250 it is 0.75.
      float life = 1.0f - (float)lifetimes[i]/partLifetime;

      if (lifetimes[i] == 0)
      {
        positions[i].x = width/2;
        positions[i].y = height/2;
        
        // The launch direction rotates 0.01 radians per millisecond, so successive batches spray
        // around a circle.
        float angle = millis() * 0.01f;
        
        // Both bounds are 0.5 * speed, so the magnitude is 1.0 with speed 2.
        float magnitude = random (0.5f * speed, 0.5f * speed);
        velocities[i].x = magnitude * cos(angle);
        velocities[i].y = magnitude * sin(angle);
      }
      else
      {

        // Update the position
        positions[i].x += velocities[i].x;
        positions[i].y += velocities[i].y;
      }

      // varpos adds a display-only offset that leaves the physics in positions untouched; at x =
      // 320 and 10000 ms, tan(0.32) ≈ 0.33 shifts the particle by about 106 pixels.
      varpos[i].x = positions[i].x + tan(millis() * 0.0000001f * positions[i].x) * width / 2;
      varpos[i].y = positions[i].y + tan(millis() * 0.0000001f * positions[i].y) * height /2;

      // Call the draw function
      drawParticle2(varpos[i], life, lifetimes[i]);
    }
  }

  // Count the frame rate
  fcount += 1;
  int now = millis();

  // With fint at 3, 90 frames counted over 3 seconds give a frate of 30.
  if (now - lastm > 1000 * fint) {
    frate = (float)(fcount) / fint;
    fcount = 0;
    lastm = now;
  }
}

public void draw_princess() {

  for (int i=0; i<npartTotal; i++)
  {
    lifetimes[i]++;

    if (lifetimes[i] == partLifetime)
      lifetimes[i] = 0;

    if (lifetimes[i] >= 0)
    {
      float life = 1.0f - (float)lifetimes[i]/partLifetime;

      if (lifetimes[i] == 0)
      {
        positions[i].x = width/2;
        positions[i].y = height/2;
        
        // Measuring from starttime restarts the launch rotation at angle 0 when this phase begins.
        float angle = (millis() - starttime) * 0.01f;
        
        float magnitude = random (0.5f * speed, 0.5f * speed);
        velocities[i].x = magnitude * cos(angle);
        velocities[i].y = magnitude * sin(angle);
      }
      else
      {

        // Update the position
        positions[i].x += velocities[i].x;
        positions[i].y += velocities[i].y;
      }

      // The whole field orbits on an ellipse of width/16 by height/16, which is 40 by 30 pixels at
      // 640 by 480.
      varpos[i].x = positions[i].x + cos((millis() - starttime) * 0.001f) * width / 16;
      varpos[i].y = positions[i].y + sin((millis() - starttime) * 0.001f) * height / 16;

      // Call the draw function
      drawParticle2(varpos[i], life, lifetimes[i]);
    }
  }

  // Count the frame rate
  fcount += 1;
  int now = millis();

  if (now - lastm > 1000 * fint) {
    frate = (float)(fcount) / fint;
    fcount = 0;
    lastm = now;
  }
}

public void drawParticle1(PVector pos, float life, float age)
{
  // Drawing textured quads
  beginShape(QUAD);
  noStroke ();

  // The quad shrinks linearly from 40 at birth to 0 at the end of its lifetime.
  float size =  40 - 40 * age / partLifetime;

  tint((abs(cos(millis() * 0.00001f * size) * 255)) - size * 2, 
  (128 + tan(millis() * 0.00001f * size) * 64) - size * 1,
  (92 + atan(millis() * 0.00001f * size) * 64) - size * 2,
  (life * 255) - size * 4);

  texture(sprite);

  normal(0,0,1);

  vertex(pos.x - size/2, pos.y - size/2, 0, 0);
  vertex(pos.x + size/2, pos.y - size/2, sprite.width, 0);
  vertex(pos.x + size/2, pos.y + size/2, sprite.width, sprite.height);
  vertex(pos.x - size/2, pos.y + size/2, 0, sprite.height);

  endShape();
}

public void drawParticle2(PVector pos, float life, float age)
{
  // Drawing textured quads
  beginShape(QUAD);
  noStroke ();

  // The cosine term can make size negative, which flips the quad's corners.
  float size =  cos((millis() - starttime) * 0.001f + pos.x + pos.y) * 40 - 40 * age / partLifetime;

  tint((abs(cos((millis() - starttime) * 0.00001f * size) * 255)) - size * 3, 
  (128 + cos((millis() - starttime) * 0.00001f * size) * 64) - size * 3,
  (92 + sin((millis() - starttime) * 0.00001f * size) * 64) - size * 3,
  (12 + 1.0f * size * cos(age * (millis() - starttime) * 0.000002f)));

  texture(sprite);

  normal(0,0,1);

  // Texture coordinates span the full sprite in image pixels.
  vertex(pos.x - size/2, pos.y - size/2, 0, 0);
  vertex(pos.x + size/2, pos.y - size/2, sprite.width, 0);
  vertex(pos.x + size/2, pos.y + size/2, sprite.width, sprite.height);
  vertex(pos.x - size/2, pos.y + size/2, 0, sprite.height);

  endShape();
}

public void initPositions()
{
  positions = new PVector[npartTotal];
  varpos = new PVector[npartTotal];

  for (int i = 0; i < positions.length; i++)
  {
    positions[i] = new PVector();

    // Place them in the middle
    positions[i].x = width/2;
    positions[i].y = height/2;
    
    varpos[i] = new PVector();
  }
}

public void initVelocities()
{
  velocities = new PVector[npartTotal];

  for (int i = 0; i < velocities.length; i++)
    velocities[i] = new PVector();
}

public void initLifetimes()
{
  lifetimes = new int[npartTotal];

  int lifecount = -1;

  // Particles are grouped ten at a time; group k starts at age -k, so after the first frame's
  // increment one new group reaches age 0 on each later frame.
  for (int i = 0; i < lifetimes.length; i++)
  {
    if (i%npartPerFrame == 0)
      lifecount++;

    lifetimes[i] = -lifecount;
  }
}

/**
 * Launches the sketch full screen, with the caller's arguments appended after the fixed flags and
 * class name.
 */
static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "--full-screen", "--bgcolor=#666666", "--hide-stop", "timeliner_pde" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
