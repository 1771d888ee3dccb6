/*
 * Holds one image and its landmark mesh for morphing: a 640x800 bitmap, a triangulation of the
 * landmarks plus eight border points, and a flat array of triangle corners. loadFromFile or
 * loadFromResource draws the picture into the fixed frame, rescales baseMesh to match, resets mesh
 * from it and calls buildMesh. buildMesh fills vertices, and vertexLinks ties each landmark to
 * every corner slot at its coordinates. The blend methods move those linked slots towards another
 * MorphImage's baseMesh by a percent and return a new array, leaving vertices unchanged.
 */
package com.evmelio.animal.morph.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import com.velvitia.base.util.BitmapUtil;
import com.velvitia.base.landmarks.ImageSource;
import com.evmelio.animal.morph.geometry.Triangle;
import com.evmelio.animal.morph.geometry.Triangulation;
import com.evmelio.animal.morph.geometry.Vec2;

public class MorphImage {
	/**
	 * Per landmark, the pair indices in vertices (x at 2*idx, y at 2*idx+1) whose coordinates
	 * equal that landmark; a landmark shared by several triangles holds several indices.
	 */
	public static class VertexLinks {
		List<Integer> indices = new ArrayList<Integer>();
	};

	public
	String imagePath = null;

	/**
	 * Unmoved landmark coordinates, scaled to the loaded frame; buildMesh and the blends read it,
	 * and another image's baseMesh is the blend target.
	 */
	protected
	ImageSource baseMesh = null;

	public
	ImageSource mesh = null;
	public
	Bitmap bitmap = null;

	/**
	 * x,y pairs of the corners of each kept triangle in triangulation order, so shared corners
	 * repeat; null until buildMesh runs with a bitmap.
	 */
	public
	float[] vertices = null;

	List<VertexLinks> vertexLinks = new ArrayList<VertexLinks>();

	public
	int width = 0;

	public
	int height = 0;


	/**
	 * w and h are the size the landmark coordinates refer to; loading compares them with 640x800
	 * to decide whether to rescale baseMesh.
	 */
	public MorphImage(ImageSource srcMesh, int w, int h) {
		baseMesh = new ImageSource(srcMesh);
		mesh = new ImageSource(srcMesh);
		bitmap = null;
		imagePath = null;
		width = w;
		height = h;
	}


	/**
	 * Only this constructor sets imagePath, which loadFromFile needs; with the other one
	 * loadFromFile returns without loading.
	 */
	public MorphImage(ImageSource srcMesh, String path, int w, int h) {
		baseMesh = new ImageSource(srcMesh);
		mesh = new ImageSource(srcMesh); // copy the skeleton structure
		bitmap = null;
		imagePath = path;
		width = w;
		height = h;
	}


	/**
	 * After this the blend methods return null until a load rebuilds vertices. width and height
	 * keep the loaded size, so a reload does not rescale baseMesh a second time.
	 */
	public void release() {
		vertices = null;
		if (bitmap != null) {
			if ( bitmap.isRecycled() == false ) {
				bitmap.recycle();		
			}
			bitmap = null;
		}
		for (int i=0;i<vertexLinks.size();i++) {
			vertexLinks.get(i).indices.clear();
		}
		vertexLinks.clear();
	}

	
	public void loadFromFile(Context context) {
		if (bitmap != null &&
				bitmap.isRecycled() == false) {
			// already loaded
			return;
		}

		if ( imagePath == null) {
			return;
		}

		// Reached only with a recycled bitmap, whose reference is dropped before reloading.
		if (bitmap != null) {
			bitmap = null;
		}

		final int       newImgw = 640;
		final int       newImgh = 800;


		bitmap = BitmapUtil.loadBitmap(context, imagePath, newImgw);
		bitmap = BitmapUtil.scaleToFit(bitmap, newImgw, newImgh);

		// Drawing into a fixed 640x800 ARGB bitmap at the top-left gives every image the same
		// frame, so meshes of different images share one coordinate space; uncovered area stays
		// transparent.
		Bitmap newBm = Bitmap.createBitmap(newImgw, newImgh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBm);
		canvas.drawBitmap(bitmap, 0, 0, null);
		bitmap.recycle();
		bitmap = null;
		bitmap = newBm;

		// Example: landmarks given for 320x400 yield sx = 2, sy = 2, doubling every baseMesh
		// coordinate.
		if (newImgw != width ||
				newImgh != height) {
			// need to scale the mesh coordinates
			float sx = (float) newImgw / width;
			float sy = (float) newImgh / height;
			baseMesh.scale(sx, sy);
			width = newImgw;
			height = newImgh;
		}
		// buildMesh must follow the scaling so triangle corners equal the scaled landmark
		// coordinates that linkVertices compares against.
		mesh.copyFrom(baseMesh);
		buildMesh();
	}

	/**
	 * Same pipeline as loadFromFile, but decodes a resource and so needs no path check.
	 */
	public void loadFromResource(Context context, int resId) {
		if (bitmap != null &&
				bitmap.isRecycled() == false) {
			// already loaded
			return;
		}

		if (bitmap != null) {
			bitmap = null;
		}


		final int       newImgw = 640;
		final int       newImgh = 800;

		bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		bitmap = BitmapUtil.scaleToFit(bitmap, newImgw, newImgh);

		Bitmap newBm = Bitmap.createBitmap(newImgw, newImgh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBm);
		canvas.drawBitmap(bitmap, 0, 0, null);
		bitmap.recycle();
		bitmap = null;
		bitmap = newBm;
		
		if (newImgw != width ||
				newImgh != height) {
			// need to scale the mesh coordinates
			float sx = (float) newImgw / width;
			float sy = (float) newImgh / height;
			baseMesh.scale(sx, sy);
			width = newImgw;
			height = newImgh;
		}

		mesh.copyFrom(baseMesh);
		buildMesh();
	}

	/**
	 * Half-size of the super triangle; addValidPoints tests the same 10000 literal, so both must
	 * change together.
	 */
	protected static int coordLimit = 10000;

	protected void addVertex(Triangulation tri, PointF v) {
		tri.insert(new Vec2(v.x, v.y));
	}


	protected void addPoint(ArrayList<PointF> ppoints, float x, float y) {
		ppoints.add(new PointF(x, y));
	}


	protected void copyToArray(ArrayList<PointF> ppoints, float[] array) {
		for (int i = 0; i < ppoints.size(); i++) {
			final PointF point = ppoints.get(i);
			array[2*i + 0] = point.x; // u
			array[2*i + 1] = point.y; // v
		}
	}

	// skips triangles that touch the super triangle's far corners
	protected void addValidPoints(ArrayList<PointF> ppoints, Vec2[] vertices) {
		// Every corner is checked before any is added, so a triangle touching a super-triangle
		// corner contributes nothing.
		for (int i = 0; i < vertices.length; i++) {
			float x = (float) vertices[i].coord(0);
			float y = (float) vertices[i].coord(1);
			if (x >= 10000.0f) {
				return;
			}
			else if (x <= -10000.0f) {
				return;
			}
			else if (y >= 10000.0f) {
				return;
			}
			else if (y <= -10000.0f) {
				return;
			}
		}
		for (int i = 0; i < vertices.length; i++) {	
			addPoint(ppoints, (float)(vertices[i].coord(0)), (float)(vertices[i].coord(1)));
		}
	}


	/**
	 * Links landmark k (1-based in getPoint) to list slot k-1 by exact float equality with
	 * corners, which holds because buildMesh inserted those same coordinates. An excluded landmark
	 * gets indices only if another inserted point sits at the same spot.
	 */
	protected void linkVertices(List<VertexLinks> vlinks, ImageSource source, ArrayList<PointF> ppoints) {
		vlinks.clear();

		for (int i = 0; i < source.points.size(); i++) {
			vlinks.add(new VertexLinks());
		}

		for (int i = 0; i < source.points.size();) {
			// ++i turns i into the 1-based landmark number before getPoint, hence slot i - 1
			// below.
			final PointF ppSrcPoint = source.getPoint(++i);

			for (int j = 0; j < ppoints.size(); j++) {
				final PointF point = ppoints.get(j);
				if (ppSrcPoint.x == point.x &&
						ppSrcPoint.y == point.y) {
					vlinks.get(i - 1).indices.add(j);
				}
			}
		}

		for (int i = 0; i < vlinks.size(); i++) {
			String text = String.valueOf(i) + " : ";
			final VertexLinks link = vlinks.get(i);
			for (int j = 0; j < link.indices.size(); j++) {
				text += String.valueOf(link.indices.get(j)) + ", ";
			}
		}
	}

	/**
	 * Percent 0 returns a plain copy; 1 puts linked corners on the target landmarks, while border
	 * corners never move. Offsets are truncated to int: landmark (100, 200), target (140, 181),
	 * percent 0.5 gives dx = 20, dy = -9.
	 */
	public float[] blendVertices(MorphImage targetImage, double percent) {
		final ImageSource targetSrc = targetImage.baseMesh;
		if (vertices == null ||
				baseMesh == null) {
			return null;
		}

		final ImageSource source = baseMesh;
		final List<VertexLinks> links = vertexLinks;
		final float[] vblend = vertices.clone();

		if (percent == 0)
			return vblend;

		// Loops over the target's landmark count and reads this mesh by the same number, so both
		// meshes must list landmarks in the same order and this one needs at least as many.
		for (int i = 0; i < targetSrc.points.size();) {
			final PointF p = targetSrc.getPoint(++i);
			final PointF s = source.getPoint(i);

			final int dx = (int) ((p.x - s.x) * percent);
			final int dy = (int) ((p.y - s.y) * percent);

			final VertexLinks vlinks = links.get(i - 1);
			for (int j = 0; j < vlinks.indices.size(); j++) {
				final int idx = vlinks.indices.get(j);
				vblend[2 * idx + 0] += dx;
				vblend[2 * idx + 1] += dy;
			}
		}

		return vblend;
	}

	// percent = 0 returns this class vertices, percent = 1 returns targetImage coords
	public float[] blendWithMatrix(MorphImage targetImage, Matrix mtx, double percent) {
		if (vertices == null ||
				baseMesh == null) {
			return null;
		}
		final ImageSource targetSrc = targetImage.baseMesh;

		// get the vertices of the target mesh
		float[] targetBaseCoords = new float[targetSrc.points.size() * 2];
		for (int i = 0; i < targetSrc.points.size(); i++) {
			final PointF pt = targetSrc.points.get(i);
			targetBaseCoords[2*i + 0] = pt.x;
			targetBaseCoords[2*i + 1] = pt.y;
		}


		final List<VertexLinks> links = vertexLinks;
		final float[] vblend = vertices.clone();

		// Maps the packed x,y pairs in place.
		mtx.mapPoints(targetBaseCoords);
		// targetBaseCoords now contains target image vertex points in base coords

		for (int i = 0; i < targetSrc.points.size(); i++) {
			final PointF b = baseMesh.getPoint(i + 1);
			final float dx = (float) (percent * ((targetBaseCoords[2*i + 0]) - (b.x)));
			final float dy = (float) (percent * ((targetBaseCoords[2*i + 1]) - (b.y)));

			final VertexLinks vlinks = links.get(i);
			for (int j = 0; j < vlinks.indices.size(); j++) {
				final int idx = vlinks.indices.get(j);
				vblend[2 * idx + 0] += dx;
				vblend[2 * idx + 1] += dy;
			}
		}

		return vblend;
	}

	/**
	 * Needs baseMesh and a bitmap, so it runs after a load; it replaces vertices and vertexLinks
	 * wholesale.
	 */
	public void buildMesh() {
		if (baseMesh == null ||
				bitmap == null) {
			return;
		}

		// super triangle enclosing all points
		final Vec2[] cac = new Vec2[3];

		cac[0] = new Vec2(-coordLimit, -coordLimit);
		cac[1] = new Vec2(coordLimit, -coordLimit);
		cac[2] = new Vec2(0, coordLimit);

		Triangle superTriangle = new Triangle(cac[0], cac[1], cac[2]);
		Triangulation triangulation = new Triangulation(superTriangle);

		// Four corners and four edge midpoints make the mesh cover the whole frame; these points
		// link to no landmark, so blends never move them.
		triangulation.insert(new Vec2(0, 0));
		triangulation.insert(new Vec2(bitmap.getWidth()/2, 0));
		triangulation.insert(new Vec2(bitmap.getWidth(), 0));
		triangulation.insert(new Vec2(bitmap.getWidth(), bitmap.getHeight()/2));
		triangulation.insert(new Vec2(bitmap.getWidth(), bitmap.getHeight()));
		triangulation.insert(new Vec2(bitmap.getWidth()/2,  bitmap.getHeight()));
		triangulation.insert(new Vec2(0, bitmap.getHeight()));
		triangulation.insert(new Vec2(0, bitmap.getHeight()/2));


		// Landmark numbers in FaceConstants.excludedPoints are 1-based, hence the comparison with
		// i + 1.
		for (int i = 0; i < baseMesh.points.size(); i++) {
			boolean copy = true;
			for (int j = 0; j < FaceConstants.excludedPoints.length;j++) {
				if (FaceConstants.excludedPoints[j] == i + 1) {
					copy = false;
					break;
				}
			}
			if (copy) {
				addVertex(triangulation, baseMesh.getPoint(i + 1));
			}
		}

		ArrayList<PointF> ppoints = new ArrayList<PointF>();
		ppoints.clear();

		// Each surviving triangle appends its corners, so a point shared by n triangles appears n
		// times.
		for (final Triangle t : triangulation) {
			final Vec2[] vertices = t.toArray(new Vec2[0]);
			addValidPoints(ppoints, vertices);
		}
		linkVertices(vertexLinks, baseMesh, ppoints);
		vertices = new float[ppoints.size() * 2];
		copyToArray(ppoints, vertices);
	}	

	/**
	 * Unlike the other blends, this writes absolute positions: each landmark of this mesh is
	 * mapped through mtx, moved towards the target landmark by percent, then mapped back through
	 * the inverse.
	 */
	public float[] blendInverse(MorphImage targetImage, Matrix mtx, double percent) {
		Matrix mtxi = new Matrix();
		mtx.invert(mtxi);

		if (vertices == null ||
				baseMesh == null) {
			return null;
		}
		final ImageSource targetSrc = targetImage.baseMesh;

		final ImageSource source = targetSrc;
		final List<VertexLinks> links = vertexLinks;
		final float[] vblend = vertices.clone();

		// get the vertices of this mesh and map them through the matrix
		float[] selfbaseCoords = new float[baseMesh.points.size() * 2];
		for (int i = 0; i < baseMesh.points.size(); i++) {
			final PointF pt = baseMesh.points.get(i);
			selfbaseCoords[2*i + 0] = pt.x;
			selfbaseCoords[2*i + 1] = pt.y;
		}

		mtx.mapPoints(selfbaseCoords);

		// One buffer is reused for every landmark; its result is copied into vblend before the
		// next iteration overwrites it.
		float[] t = new float[2];
		for (int i = 0; i < source.points.size();) {
			final PointF p = source.getPoint(++i);

			// Example: mapped point (100, 100), target (200, 50), percent 0.25 gives t = (125,
			// 87.5) before the inverse mapping.
			t[0] = selfbaseCoords[2*(i-1) + 0] + (float) ((p.x - selfbaseCoords[2*(i-1) + 0]) * percent);
			t[1] = selfbaseCoords[2*(i-1) + 1] + (float) ((p.y - selfbaseCoords[2*(i-1) + 1]) * percent);

			// reverse the transformation through to where the vertex would have been in the original image
			mtxi.mapPoints(t);

			final VertexLinks vlinks = links.get(i - 1);
			for (int j = 0; j < vlinks.indices.size(); j++) {
				final int idx = vlinks.indices.get(j);
				vblend[2 * idx + 0] = t[0];
				vblend[2 * idx + 1] = t[1];
			}
		}

		return vblend;
	}


}
