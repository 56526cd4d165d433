// Draws the slices {value, color, label} as a pie on the canvas with the given id. The canvases
// are written into the content by the report; a chart whose canvas is absent is skipped.
function drawPie(id, slices) {
    var canvas = document.getElementById(id);
    if (!canvas || !canvas.getContext) return;
    var ctx = canvas.getContext("2d");
    var total = 0, i;
    for (i = 0; i < slices.length; i++) if (slices[i].value > 0) total += slices[i].value;
    if (total <= 0) return;
    var cx = canvas.width / 2, cy = canvas.height / 2;
    var r = Math.min(cx, cy) - 2;
    var start = -Math.PI / 2;
    for (i = 0; i < slices.length; i++) {
        var s = slices[i];
        if (!(s.value > 0)) continue;
        var angle = 2 * Math.PI * s.value / total;
        ctx.beginPath();
        ctx.moveTo(cx, cy);
        ctx.arc(cx, cy, r, start, start + angle);
        ctx.closePath();
        ctx.fillStyle = s.color;
        ctx.fill();
        ctx.strokeStyle = "#ffffff";
        ctx.lineWidth = 1;
        ctx.stroke();
        s.mid = start + angle / 2;
        s.share = s.value / total;
        start += angle;
    }
    // Labels of slices large enough to hold one, dark text on a white outline.
    ctx.font = "12px sans-serif";
    ctx.textAlign = "center";
    ctx.textBaseline = "middle";
    ctx.lineWidth = 3;
    for (i = 0; i < slices.length; i++) {
        var t = slices[i];
        if (!(t.value > 0) || t.share < 0.05 || !t.label) continue;
        var x = cx + Math.cos(t.mid) * r * 0.6, y = cy + Math.sin(t.mid) * r * 0.6;
        ctx.strokeStyle = "#ffffff";
        ctx.strokeText(t.label, x, y);
        ctx.fillStyle = "#000000";
        ctx.fillText(t.label, x, y);
    }
}
