import { Circle, Square, totalArea } from "./shapes";

const shapes = [new Circle(1), new Square(2)];
const sum: number = totalArea(shapes);
const label: string = sum;
console.log(label);
